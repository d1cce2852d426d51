/*
 * Returns a fresh mutable copy of the Tool list, so editing it leaves the input untouched.
 */
package com.openai.models.conversations.items

import com.openai.models.responses.Tool

internal object AdditionalToolsToolsCopy : (List<Tool>) -> List<Tool> {

    override fun invoke(it: List<Tool>): List<Tool> = it.toMutableList()
}
