/*
 * Shows each string emitted by a flow as a snackbar on the shared host state.
 */
package com.velnerio.feature.lesson.member

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.flow.FlowCollector

class SnackbarFlowCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Dismissing the visible snackbar first lets the new message show at once instead of
        // waiting behind it.
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showFlexSnackbar(value)
    }
}
