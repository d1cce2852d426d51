/*
 * Function object that copies the given tools, in the same order, into a fresh mutable list.
 */
package com.openai.models.responses

private object AdditionalToolsBuilderToolsCopy : (List<Tool>) -> MutableList<Tool> {

    override fun invoke(it: List<Tool>): MutableList<Tool> = it.toMutableList()
}
