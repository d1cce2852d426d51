/*
 * Shows each emitted message as a snackbar, first closing any snackbar already on screen.
 */
package com.velnerio.feature.lesson.pro

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.flow.FlowCollector

/** 일회성 사용자 메시지를 Snackbar로 띄움 */
private class SnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // A null value means no snackbar is showing, so nothing is dismissed.
        snackbar.currentSnackbarData?.dismiss()
        // Runs as a suspend call inside emit.
        snackbar.showFlexSnackbar(value)
    }
}
