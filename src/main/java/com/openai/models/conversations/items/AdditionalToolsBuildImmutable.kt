/*
 * Wraps toImmutable as a function value that maps a list of Tool to a list of Tool.
 */
package com.openai.models.conversations.items

import com.openai.core.toImmutable
import com.openai.models.responses.Tool

internal object AdditionalToolsBuildImmutable : (List<Tool>) -> List<Tool> {

    override fun invoke(it: List<Tool>): List<Tool> = it.toImmutable()
}
