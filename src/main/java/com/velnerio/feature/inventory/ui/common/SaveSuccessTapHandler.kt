/*
 * The pointer handler runs detectTapGestures with an empty tap callback, so each tap on the area
 * it covers is consumed and nothing happens.
 */
package com.velnerio.feature.inventory.ui.common

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps without acting on them. */
internal object SaveSuccessTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {}
    }
}
