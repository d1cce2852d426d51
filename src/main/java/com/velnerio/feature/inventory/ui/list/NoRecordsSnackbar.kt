/*
 * Shows a fixed warning-toned snackbar, using BannerTone.Warning, telling the user there are no
 * records to export.
 */
package com.velnerio.feature.inventory.ui.list

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.showFlexSnackbar

private suspend fun showNoRecordsSnackbar(snackbar: SnackbarHostState) {
    snackbar.showFlexSnackbar("내보낼 기록이 없어요", BannerTone.Warning)
}
