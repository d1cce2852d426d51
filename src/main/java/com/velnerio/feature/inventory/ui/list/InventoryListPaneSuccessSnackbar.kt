/*
 * Shows the caller's message as a snackbar in BannerTone.Success, so only the wording differs
 * between success notices.
 */
package com.velnerio.feature.inventory.ui.list

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.showFlexSnackbar

private suspend fun showSuccessSnackbar(
    snackbar: SnackbarHostState,
    message: String,
) {
    snackbar.showFlexSnackbar(message, BannerTone.Success)
}
