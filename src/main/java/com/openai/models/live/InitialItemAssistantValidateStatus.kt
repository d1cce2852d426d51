/*
 * Function object that calls validate on the assistant Status value it receives.
 */
package com.openai.models.live

private object InitialItemAssistantValidateStatus : (InitialItem.Assistant.Status) -> Unit {

    override fun invoke(it: InitialItem.Assistant.Status) {
        it.validate()
    }
}
