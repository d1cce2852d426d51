package com.velnerio.feature.contract.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexViewMode
import com.velnerio.core.ui.components.showFlexSnackbar

/**
 * "계약서 n건을 저장했어요" 피드백. 계약 탭일 때만 "보기"를 붙이고, 누르면 목록 보기로 바꾼다.
 */
private class SavedCountFeedback(
    private val vm: ContractHomeViewModel,
    private val snackbar: SnackbarHostState,
    private val count: Int,
) {
    suspend operator fun invoke() {
        // Read once, before the snackbar shows, so the tab at that moment decides the label, not
        // the tab when tapped.
        val fromContracts = vm.mode == HomeTab.Contracts
        val result = snackbar.showFlexSnackbar(
            "계약서 ${count}건을 저장했어요",
            BannerTone.Success,
            actionLabel = "보기".takeIf { fromContracts },
        )
        // Only an action tap switches to the list view; other results leave the mode unchanged.
        if (result == SnackbarResult.ActionPerformed) vm.onViewModeChange(FlexViewMode.List)
    }
}

/** Shows the feedback for a saved batch (see [SavedCountFeedback]). */
internal suspend fun restoreSavedBatch(vm: ContractHomeViewModel, snackbar: SnackbarHostState, count: Int) =
    SavedCountFeedback(vm, snackbar, count)()
