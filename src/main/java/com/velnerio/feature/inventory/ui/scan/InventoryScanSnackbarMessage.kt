/*
 * Suspends while the snackbar host shows the message through showFlexSnackbar, so callers must run
 * it in a coroutine.
 */
package com.velnerio.feature.inventory.ui.scan

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.showFlexSnackbar

internal suspend fun showInventoryMessage(snackbar: SnackbarHostState, message: String) {
    snackbar.showFlexSnackbar(message)
}
