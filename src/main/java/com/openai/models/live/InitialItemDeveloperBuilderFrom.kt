/*
 * Copies a developer content list into a fresh mutable list with toMutableList.
 */
package com.openai.models.live

private object InitialItemDeveloperBuilderFrom :
    (List<InitialItem.Developer.Content>) -> List<InitialItem.Developer.Content> {

    override fun invoke(it: List<InitialItem.Developer.Content>) = it.toMutableList()
}
