/*
 * Returns a new mutable list holding the same Tool elements, in the same order.
 */
package com.openai.models.conversations.items

import com.openai.models.responses.Tool

internal object AdditionalToolsFromCopy : (List<Tool>) -> List<Tool> {

    override fun invoke(it: List<Tool>): List<Tool> = it.toMutableList()
}
