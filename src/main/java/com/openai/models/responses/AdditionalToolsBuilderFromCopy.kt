/*
 * Function object that copies a tool list into a new mutable list and leaves the input unchanged.
 */
package com.openai.models.responses

private object AdditionalToolsBuilderFromCopy : (List<Tool>) -> MutableList<Tool> {

    override fun invoke(it: List<Tool>): MutableList<Tool> = it.toMutableList()
}
