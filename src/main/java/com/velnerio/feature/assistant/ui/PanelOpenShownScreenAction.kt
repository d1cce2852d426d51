package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Forwards each no-argument invocation to the controller's openShownScreen, so it fits where a
 * function is expected.
 */
internal class PanelOpenShownScreenAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.openShownScreen()
}
