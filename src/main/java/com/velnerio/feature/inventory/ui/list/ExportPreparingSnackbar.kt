/*
 * Shows a snackbar, with no tone argument, telling the user the export file is being made and to
 * wait.
 */
package com.velnerio.feature.inventory.ui.list

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.showFlexSnackbar

private suspend fun showExportPreparingSnackbar(snackbar: SnackbarHostState) {
    snackbar.showFlexSnackbar("파일을 만들고 있어요. 잠시만 기다려 주세요")
}
