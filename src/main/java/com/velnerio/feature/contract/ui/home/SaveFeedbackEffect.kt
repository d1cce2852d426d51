package com.velnerio.feature.contract.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.State
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.showFlexSnackbar
import com.velnerio.feature.contract.domain.MemberGrouping
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * "계약서를 저장했어요" 피드백. 저장한 회원이 anchor 회원과 같은 그룹이면 성공 문안을 띄우고,
 * 그 회원이 이미 선택돼 있으면 "보기"를 뺀다. 두 회원이 모두 있지만 그룹이 다르면
 * "다른 회원으로 저장됐어요" 경고를, 그 밖에는 이름을 넣은 성공 문안을 띄운다.
 * "보기"를 누르면 저장한 계약을 연다.
 */
private class SaveFeedbackEffect(
    private val snackbar: SnackbarHostState,
    private val vm: ContractHomeViewModel,
    private val id: Long,
    private val name: String,
    private val anchorId: Long,
    private val currentSelection: State<ContractSelection?>,
) {
    suspend operator fun invoke() {
        // 저장한 계약이 상태에 나타날 때까지 최대 2초 기다린다.
        val list = withTimeoutOrNull(2000) {
            // Suspends until a state holds the saved contract. After 2000 ms without it, list is
            // null and the plain named message is shown.
            vm.state.first { s -> s.allContracts.any { it.id == id } }.allMembers
        }
        val person = if (list != null) MemberGrouping.find(list, null, id) else null
        // 저장 시점의 anchor 회원(anchorId가 양수일 때만)
        val anchor = if (list != null && anchorId > 0) MemberGrouping.find(list, null, anchorId) else null
        // Both members must be found; two missing members never count as a match.
        val anchorMatches = person != null && anchor != null && anchor.key == person.key
        val result = when {
            anchorMatches -> {
                val sel = currentSelection.value
                // The !! operators hold because anchorMatches implies list and person are
                // non-null. Only a member selection can hide the action.
                val selectedSelf = sel is ContractSelection.MemberSel &&
                        MemberGrouping.find(list!!, sel.key, sel.anchorId)?.key == person!!.key
                snackbar.showFlexSnackbar(
                    "계약서를 저장했어요",
                    BannerTone.Success,
                    actionLabel = "보기".takeUnless { selectedSelf },
                )
            }
            person != null && anchor != null -> snackbar.showFlexSnackbar(
                "다른 회원으로 저장됐어요. 연락처를 확인해 주세요",
                BannerTone.Warning,
                actionLabel = "보기",
            )
            else -> snackbar.showFlexSnackbar(
                if (name.isNotBlank()) "$name 님의 계약서를 저장했어요" else "계약서를 저장했어요",
                BannerTone.Success,
                actionLabel = "보기",
            )
        }
        // Any other result leaves the screen as it is; only the action opens the saved contract.
        if (result == SnackbarResult.ActionPerformed) {
            vm.openSaved(id)
        }
    }
}

/** Shows the feedback for one saved contract (see [SaveFeedbackEffect]). */
internal suspend fun restoreSavedContract(
    snackbar: SnackbarHostState,
    vm: ContractHomeViewModel,
    id: Long,
    name: String,
    anchorId: Long,
    currentSelection: State<ContractSelection?>,
) = SaveFeedbackEffect(snackbar, vm, id, name, anchorId, currentSelection)()
