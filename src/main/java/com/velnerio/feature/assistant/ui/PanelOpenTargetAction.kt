package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Forwards its single String argument unchanged to the controller's openTarget, usable wherever a
 * (String) -> Unit is expected.
 */
internal class PanelOpenTargetAction(private val controller: AssistantController) : (String) -> Unit {
    override fun invoke(text: String) = controller.openTarget(text)
}
