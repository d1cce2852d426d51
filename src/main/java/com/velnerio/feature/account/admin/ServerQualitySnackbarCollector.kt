package com.velnerio.feature.account.admin

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.flow.FlowCollector

/** Shows each emitted message in a snackbar, dismissing the current one first. */
private class ServerQualitySnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // SnackbarHostState shows one snackbar at a time. Without this dismiss, each new message
        // would wait until the current one closes.
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showFlexSnackbar(value)
    }
}
