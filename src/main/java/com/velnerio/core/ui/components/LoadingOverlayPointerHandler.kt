package com.velnerio.core.ui.components

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes every pointer event so touches never reach the content beneath the overlay.
private val LoadingOverlayPointerHandler: PointerInputEventHandler = PointerInputEventHandler {
    // The loop only returns when the pointer-input coroutine is cancelled.
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent()
        }
    }
}
