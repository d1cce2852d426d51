/*
 * Shows a message through showFlexSnackbar, leaving every other option at its default.
 */
package com.velnerio.feature.contract.ui.detail

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.showFlexSnackbar

internal suspend fun showContractSnackbar(snackbar: SnackbarHostState, msg: String) {
    snackbar.showFlexSnackbar(msg)
}
