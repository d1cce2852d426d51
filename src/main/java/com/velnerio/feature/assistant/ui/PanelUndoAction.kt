package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Forwards each invocation to the controller's undo, typed as a plain no-argument function.
 */
internal class PanelUndoAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.undo()
}
