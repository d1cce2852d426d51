/*
 * Suspending helper that shows a message through showFlexSnackbar on the given snackbar host.
 */
package com.velnerio.feature.contract.ui.home

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.showFlexSnackbar

internal suspend fun showContractMessage(snackbar: SnackbarHostState, msg: String) {
    snackbar.showFlexSnackbar(msg)
}
