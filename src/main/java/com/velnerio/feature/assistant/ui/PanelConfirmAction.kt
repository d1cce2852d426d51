package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Binds one controller so its confirm call can be handed around as a plain function.
 */
internal class PanelConfirmAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.confirm()
}
