package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/** Panel action that wraps its [AssistantController] dependency. */
internal class PanelAskAgainAction(private val controller: AssistantController) : () -> Unit {
    /**
     * Same askAgain call as PanelAskAgainAltAction; only the class differs.
     */
    override fun invoke() = controller.askAgain()
}
