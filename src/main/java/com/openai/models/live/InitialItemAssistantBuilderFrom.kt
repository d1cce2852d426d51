/*
 * Copies an assistant content list into a fresh mutable list with toMutableList.
 */
package com.openai.models.live

private object InitialItemAssistantBuilderFrom :
    (List<InitialItem.Assistant.Content>) -> List<InitialItem.Assistant.Content> {

    override fun invoke(it: List<InitialItem.Assistant.Content>) = it.toMutableList()
}
