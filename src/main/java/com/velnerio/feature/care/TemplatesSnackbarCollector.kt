package com.velnerio.feature.care

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.flow.FlowCollector

/** Shows each emitted message in the snackbar, replacing any message currently shown. */
class TemplatesSnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // SnackbarHostState shows one snackbar at a time, so without this dismiss the new message
        // would wait behind the visible one.
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showFlexSnackbar(value)
    }
}
