/*
 * Function object that calls validate on the assistant Type value it receives.
 */
package com.openai.models.live

private object InitialItemAssistantValidateType : (InitialItem.Assistant.Type) -> Unit {

    override fun invoke(it: InitialItem.Assistant.Type) {
        it.validate()
    }
}
