/*
 * Pointer input handler that calls the controller's collapse once for each tap gesture it detects.
 */
package com.velnerio.feature.assistant.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.velnerio.feature.assistant.AssistantController

/**
 * Collapses the panel on tap.
 */
internal class TapCollapseHandler(
    private val controller: AssistantController,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps looping until this input scope is cancelled, so each repeated
        // tap triggers another collapse.
        detectTapGestures(onTap = { controller.collapse() })
    }
}
