package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Binds one controller so its dismissConfirm call runs as a plain no-argument callback.
 */
internal class PanelDismissConfirmAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.dismissConfirm()
}
