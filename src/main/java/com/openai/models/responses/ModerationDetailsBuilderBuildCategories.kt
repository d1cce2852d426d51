/*
 * Function object that maps a list of category strings to the list returned by toImmutable.
 */
package com.openai.models.responses

import com.openai.core.toImmutable

private object ModerationDetailsBuilderBuildCategories :
    (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toImmutable()
}
