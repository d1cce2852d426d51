/*
 * Turns the controller's close call into a reusable no-argument callback object.
 */
package com.velnerio.feature.assistant.ui

import com.velnerio.feature.assistant.AssistantController

internal class CloseAction(private val controller: AssistantController) : () -> Unit {
    override fun invoke() = controller.close()
}
