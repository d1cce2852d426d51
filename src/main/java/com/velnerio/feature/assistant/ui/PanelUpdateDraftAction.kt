package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Passes each text value unchanged to the controller's updateDraft, fitting any (String) -> Unit
 * parameter.
 */
internal class PanelUpdateDraftAction(private val controller: AssistantController) : (String) -> Unit {
    override fun invoke(text: String) = controller.updateDraft(text)
}
