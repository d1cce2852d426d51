/*
 * Shows a short stock-screen message by handing the text to the shared snackbar helper.
 */
package com.velnerio.feature.inventory.ui.stock

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.showFlexSnackbar

/** 잠깐 떠오르는 안내 메시지. */
suspend fun showStockSnackbar(snackbar: SnackbarHostState, text: String) {
    snackbar.showFlexSnackbar(text)
}
