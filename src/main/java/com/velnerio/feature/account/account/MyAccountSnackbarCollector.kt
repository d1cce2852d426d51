/*
 * Shows each string that a collected flow emits as a snackbar on the held host state, in emission
 * order.
 */
package com.velnerio.feature.account.account

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.showFlexSnackbar

import kotlinx.coroutines.flow.FlowCollector

/** 내 계정 화면의 일회성 메시지를 스낵바로 보여 준다. */
private class MyAccountSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showFlexSnackbar(value)
    }
}
