package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

/**
 * Forwards each invocation to the controller's retry, letting it stand in for a no-argument
 * lambda.
 */
internal class PanelRetryAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.retry()
}
