/*
 * Function object that maps a tool list to the list returned by toImmutable.
 */
package com.openai.models.responses

import com.openai.core.toImmutable

private object AdditionalToolsBuilderBuildFunction : (List<Tool>) -> List<Tool> {

    override fun invoke(it: List<Tool>): List<Tool> = it.toImmutable()
}
