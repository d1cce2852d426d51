/*
 * Shows a fixed, success-toned snackbar saying the password changed and that logins on other
 * phones have ended.
 */
package com.velnerio.feature.account.account

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.showFlexSnackbar

private suspend fun showPasswordChangedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showFlexSnackbar("비밀번호를 바꿨어요. 다른 휴대폰의 로그인은 끝났어요.", BannerTone.Success)
}
