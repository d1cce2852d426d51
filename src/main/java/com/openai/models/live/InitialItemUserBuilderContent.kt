/*
 * Function object that returns a new mutable list of the same user content elements.
 */
package com.openai.models.live

private object InitialItemUserBuilderContent :
    (List<InitialItem.User.Content>) -> List<InitialItem.User.Content> {

    override fun invoke(it: List<InitialItem.User.Content>) = it.toMutableList()
}
