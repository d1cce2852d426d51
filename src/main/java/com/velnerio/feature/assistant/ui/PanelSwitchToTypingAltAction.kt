package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Forwards each invocation to switchToTyping, the same controller call PanelSwitchToTypingAction
 * makes.
 */
internal class PanelSwitchToTypingAltAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.switchToTyping()
}
