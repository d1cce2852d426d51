/*
 * Binds one message to a snackbar host. Because show suspends, callers must run it from a
 * coroutine.
 */
package com.velnerio.feature.inventory.ui.detail

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.showFlexSnackbar

internal class DetailSnackbarEffect(
    private val snackbar: SnackbarHostState,
    private val message: String,
) {
    suspend fun show() {
        snackbar.showFlexSnackbar(message)
    }
}
