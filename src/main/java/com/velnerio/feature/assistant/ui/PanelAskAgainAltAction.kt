package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Exposes askAgain as a no-argument callback, calling the same controller method as
 * PanelAskAgainAction.
 */
internal class PanelAskAgainAltAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.askAgain()
}
