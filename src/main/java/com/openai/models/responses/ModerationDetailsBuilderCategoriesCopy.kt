/*
 * Function object that copies category strings, in the same order, into a new mutable list.
 */
package com.openai.models.responses

private object ModerationDetailsBuilderCategoriesCopy :
    (List<String>) -> MutableList<String> {

    override fun invoke(it: List<String>): MutableList<String> = it.toMutableList()
}
