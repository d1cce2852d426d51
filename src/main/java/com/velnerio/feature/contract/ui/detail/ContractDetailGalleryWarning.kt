/*
 * Shows a warning-toned snackbar asking the user to allow storage permission so photos can be
 * saved.
 */
package com.velnerio.feature.contract.ui.detail

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.showFlexSnackbar

internal suspend fun showGalleryPermissionWarning(snackbar: SnackbarHostState) {
    snackbar.showFlexSnackbar(
        message = "사진을 저장하려면 저장 권한을 허용해 주세요.",
        tone = BannerTone.Warning,
    )
}
