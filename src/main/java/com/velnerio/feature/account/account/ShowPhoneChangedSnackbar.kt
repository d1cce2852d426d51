/*
 * Shows a fixed, success-toned snackbar confirming that the phone number was changed; the message
 * text is hard-coded.
 */
package com.velnerio.feature.account.account

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.showFlexSnackbar

private suspend fun showPhoneChangedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showFlexSnackbar("휴대폰 번호를 바꿨어요.", BannerTone.Success)
}
