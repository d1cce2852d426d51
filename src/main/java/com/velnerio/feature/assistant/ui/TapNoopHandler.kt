/*
 * Stateless singleton pointer handler that runs tap detection with an empty onTap callback, so a
 * recognized tap produces no action.
 */
package com.velnerio.feature.assistant.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes taps without acting on them.
 */
internal object TapNoopHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
