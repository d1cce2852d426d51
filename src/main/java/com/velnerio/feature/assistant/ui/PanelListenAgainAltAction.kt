package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Forwards each invocation to listenAgain on its controller, the same call PanelListenAgainAction
 * makes.
 */
internal class PanelListenAgainAltAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.listenAgain()
}
