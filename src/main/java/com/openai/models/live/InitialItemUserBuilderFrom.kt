/*
 * Copies a user content list into a fresh mutable list with toMutableList.
 */
package com.openai.models.live

private object InitialItemUserBuilderFrom :
    (List<InitialItem.User.Content>) -> List<InitialItem.User.Content> {

    override fun invoke(it: List<InitialItem.User.Content>) = it.toMutableList()
}
