package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/** Named no-arg action bound to its [AssistantController]. */
internal class ExpandAction(private val controller: AssistantController) : () -> Unit {
    /**
     * Forwards each call to the controller's expand and adds no checks of its own.
     */
    override fun invoke() = controller.expand()
}
