/*
 * Collects a flow of strings into the given snackbar host, dismissing whatever snackbar is on
 * screen before showing each new message.
 */
package com.velnerio.feature.care

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector<T>(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showFlexSnackbar(value)
    }
}
