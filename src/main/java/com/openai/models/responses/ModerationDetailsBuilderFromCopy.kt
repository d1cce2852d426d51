/*
 * Function object that copies a string list into a separate mutable list and leaves the input
 * unchanged.
 */
package com.openai.models.responses

private object ModerationDetailsBuilderFromCopy : (List<String>) -> MutableList<String> {

    override fun invoke(it: List<String>): MutableList<String> = it.toMutableList()
}
