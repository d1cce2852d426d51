/*
 * Function object that calls validate on the assistant text content Type it is given.
 */
package com.openai.models.live

private object InitialItemAssistantContentTextValidate :
    (InitialItem.Assistant.Content.Text.Type) -> Unit {

    override fun invoke(it: InitialItem.Assistant.Content.Text.Type) {
        it.validate()
    }
}
