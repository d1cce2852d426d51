package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Exposes the controller's listenAgain call as a no-argument callback for UI wiring.
 */
internal class ListenAgainAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.listenAgain()
}
