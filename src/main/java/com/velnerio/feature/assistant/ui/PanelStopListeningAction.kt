package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Forwards each invocation to the controller's stopListening, so callers can hold it as a plain ()
 * -> Unit.
 */
internal class PanelStopListeningAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.stopListening()
}
