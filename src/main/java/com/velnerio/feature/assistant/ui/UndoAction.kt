package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Forwards each invocation to the controller's undo, the same call PanelUndoAction makes.
 */
internal class UndoAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.undo()
}
