package com.velnerio.feature.assistant.ui

import androidx.activity.OnBackPressedCallback
import com.velnerio.feature.assistant.AssistantController

/**
 * Back callback that closes the assistant instead of letting back navigate.
 */
class BackPressCallback internal constructor(
    private val controller: AssistantController,
) : OnBackPressedCallback(enabled = true) {
    /**
     * Enabled from construction, so while registered every back press closes the assistant
     * instead.
     */
    override fun handleOnBackPressed() {
        controller.close()
    }
}
