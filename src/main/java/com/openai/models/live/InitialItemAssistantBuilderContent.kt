/*
 * Function object that returns a new mutable list holding the same assistant content elements, via
 * toMutableList.
 */
package com.openai.models.live

private object InitialItemAssistantBuilderContent :
    (List<InitialItem.Assistant.Content>) -> List<InitialItem.Assistant.Content> {

    override fun invoke(it: List<InitialItem.Assistant.Content>) = it.toMutableList()
}
