package com.velnerio.app.all

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.showFlexSnackbar

/**
 * 열 수 없는 화면의 항목을 눌렀을 때 "지금은 이 화면을 열 수 없어요…" 오류 안내 스낵바를 띄운다.
 * 이미 표시 중인 스낵바는 먼저 닫아 같은 안내가 쌓이지 않게 한다.
 */
internal suspend fun showUnavailableSnackbar(snackbarHost: SnackbarHostState) {
    // Dismissing first stops repeated taps from queueing identical notices behind the one already
    // shown.
    snackbarHost.currentSnackbarData?.dismiss()
    snackbarHost.showFlexSnackbar(
        message = "지금은 이 화면을 열 수 없어요. 앱을 다시 실행해 주세요.",
        tone = BannerTone.Error,
    )
}
