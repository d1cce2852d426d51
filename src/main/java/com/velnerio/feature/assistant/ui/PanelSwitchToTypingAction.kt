package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Forwards each invocation to switchToTyping on its controller, typed as a plain no-argument
 * function.
 */
internal class PanelSwitchToTypingAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.switchToTyping()
}
