package com.velnerio.core.scan

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

import com.velnerio.core.common.NormRect

/**
 * A drag-that-starts-on-a-corner handler. On `awaitFirstDown` it hit-tests the press
 * against the current rect's corners; on a hit it consumes the change, latches the
 * corner, fires a haptic, then on every move converts the finger delta to normalized
 * deltas (dx/fit.width) and feeds `CropMath.drag`. On release it clears the active
 * handle and consumes. A press that misses every corner leaves the change unconsumed.
 */
internal class CropPointerInputHandler(
    private val fit: FitBox,
    private val touchRadius: Float,
    private val haptics: HapticFeedback,
    private val minSide: Float,
    private val latestRect: State<NormRect>,
    private val activeHandle: MutableState<CropHandle>,
    private val latestOnChange: State<(NormRect) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A zero-size fit box would divide by zero when pixel deltas are normalized, so this
        // handler then processes no gestures at all.
        if (fit.width <= 0f || fit.height <= 0f) return
        awaitEachGesture {
            // Passing false means a press that another handler already consumed still gets
            // hit-tested against the corners here.
            val down = awaitFirstDown(requireUnconsumed = false)
            // The rect is captured once at press time. Every move recomputes from it using the
            // total offset since the press, so deltas never accumulate drift.
            val rect = latestRect.value
            val handle = CropMath.hitTest(
                down.position.x, down.position.y,
                fit.left + rect.left * fit.width, fit.top + rect.top * fit.height,
                fit.left + rect.right * fit.width, fit.top + rect.bottom * fit.height,
                touchRadius,
            )
            // A miss leaves the change unconsumed, so other pointer handlers still receive the
            // press.
            if (handle == CropHandle.None) return@awaitEachGesture
            down.consume()
            activeHandle.value = handle
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // Bound the minimum side in NORMALIZED units, separately per axis, so the
            // minimum physical size holds on both axes for non-square crops too.
            val minW = minOf(1f, minSide / fit.width)
            // Capping at 1 stops the minimum from exceeding the whole axis when minSide is wider
            // than the fit box. For example, minSide 48 and fit.width 320 give minW 0.15.
            val minH = minOf(1f, minSide / fit.height)
            try {
                do {
                    val ev = awaitPointerEvent()
                    // If the tracked pointer is no longer in the event, the drag ends and the
                    // finally block still clears the handle.
                    val change = ev.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) {
                        change.consume()
                        break
                    }
                    if (change.positionChanged()) {
                        val delta = change.position - down.position
                        latestOnChange.value(
                            CropMath.drag(
                                rect, handle,
                                delta.x / fit.width, delta.y / fit.height, minW, minH,
                            ),
                        )
                        change.consume()
                    }
                } while (true)
            } finally {
                // This also runs when the gesture coroutine is cancelled, so a handle can never
                // stay latched.
                activeHandle.value = CropHandle.None
            }
        }
    }
}
