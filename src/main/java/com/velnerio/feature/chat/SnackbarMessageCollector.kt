/*
 * Shows each emitted string as a snackbar, dismissing any snackbar already on screen before
 * showing the new one.
 */
package com.velnerio.feature.chat

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarMessageCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showFlexSnackbar(value)
    }
}
