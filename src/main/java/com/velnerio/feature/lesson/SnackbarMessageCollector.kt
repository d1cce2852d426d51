/*
 * Shows each collected string in a snackbar after dismissing the one currently shown.
 */
package com.velnerio.feature.lesson

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.flow.FlowCollector

/**
 * 메시지 1건 -> 현재 스낵바를 닫고 새 스낵바 표시.
 */
internal class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // When no snackbar is showing, currentSnackbarData is null and nothing is dismissed.
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showFlexSnackbar(value)
    }
}
