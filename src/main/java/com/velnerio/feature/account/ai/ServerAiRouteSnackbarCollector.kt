/*
 * Collects the view model's one-off message strings and shows each one as a snackbar, suspending
 * until that snackbar call returns.
 */
package com.velnerio.feature.account.ai

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.flow.FlowCollector

internal class ServerAiRouteSnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(message: String) {
        snackbar.showFlexSnackbar(message)
    }
}
