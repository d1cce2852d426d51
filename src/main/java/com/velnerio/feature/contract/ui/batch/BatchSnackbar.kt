/*
 * Shows a batch message on the given host state through the shared flex snackbar helper, as a
 * suspending call.
 */
package com.velnerio.feature.contract.ui.batch

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.showFlexSnackbar

private suspend fun showBatchSnackbar(snackbar: SnackbarHostState, msg: String) {
    snackbar.showFlexSnackbar(msg)
}
