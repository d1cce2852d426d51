package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Holds one controller and forwards each no-argument invocation straight to its listenAgain call.
 */
internal class PanelListenAgainAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.listenAgain()
}
