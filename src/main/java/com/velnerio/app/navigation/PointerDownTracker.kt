package com.velnerio.app.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Отслеживает, нажат ли хотя бы один указатель (Initial pass), и обновляет
 * [pointerDown] только при изменении.
 */
private class PointerDownTracker(private val pointerDown: MutableState<Boolean>) {
    suspend fun AwaitPointerEventScope.track() {
        // Ends only when the awaiting coroutine is cancelled.
        while (true) {
            // Initial pass sees each event before child handlers do.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val down = event.changes.any { it.pressed }
            // Writes only when the pressed state flips.
            if (down != pointerDown.value) pointerDown.value = down
        }
    }
}
