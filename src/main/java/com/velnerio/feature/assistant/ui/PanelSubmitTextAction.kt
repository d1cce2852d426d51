package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Passes the given text unchanged to the controller's submitText, so it fits any (String) -> Unit
 * parameter.
 */
internal class PanelSubmitTextAction(private val controller: AssistantController) : (String) -> Unit {
    override fun invoke(text: String) = controller.submitText(text)
}
