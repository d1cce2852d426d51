/*
 * Function object that returns a new mutable list holding the same developer content elements, via
 * toMutableList.
 */
package com.openai.models.live

private object InitialItemDeveloperBuilderContent :
    (List<InitialItem.Developer.Content>) -> List<InitialItem.Developer.Content> {

    override fun invoke(it: List<InitialItem.Developer.Content>) = it.toMutableList()
}
