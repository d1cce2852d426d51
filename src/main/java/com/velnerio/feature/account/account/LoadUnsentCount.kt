package com.velnerio.feature.account.account

import androidx.compose.runtime.MutableState

import com.velnerio.feature.account.LogoutHooks

/**
 * 미전송 건수를 읽은 뒤 로그아웃 확인 대화상자를 연다.
 * 훅이 없으면 미전송 건수는 0으로 본다.
 */
private suspend fun loadUnsentCount(
    hooks: LogoutHooks?,
    unsent: MutableState<Int>,
    confirmLogout: MutableState<Boolean>,
) {
    // A missing hook or missing unsentCount gives zero.
    unsent.value = hooks?.unsentCount?.invoke() ?: 0
    // Opened after the count is set, so the dialog sees it.
    confirmLogout.value = true
}
