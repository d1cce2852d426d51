package com.velnerio.feature.contract.ui.member

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.feature.contract.data.ContractStore
import com.velnerio.feature.contract.domain.MemberGrouping
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Observes the contract list, groups it into Members, and selects the requested one. The member is
 * matched by the anchor contract ids first, then by the last-known key, so a member whose key
 * changed but still holds one of the known ids keeps resolving.
 *
 * When a member that was shown before can no longer be resolved, the last state flag is raised.
 */
class MemberDetailViewModel(
    memberKey: String?,
    anchorContractId: Long,
    repository: ContractStore,
) : ViewModel() {

    /**
     * A blank key counts as no key.
     */
    private var key: String? = memberKey.takeIf { it.isNullOrBlank().not() }
    /**
     * Ids of zero or below are dropped, leaving the key as the only match.
     */
    private var anchorIds: List<Long> = listOfNotNull(anchorContractId.takeIf { it > 0L })
    private var shown = false

    val state: StateFlow<MemberDetailUiState> = repository.observeAll()
        .map { all ->
            val members = MemberGrouping.group(all)
            // Match by id first (re-learn the key), then fall back to the last-known key.
            val resolved = anchorIds.firstNotNullOfOrNull { MemberGrouping.find(members, null, it) }
                ?: MemberGrouping.find(members, key, null)
            if (resolved != null) {
                key = resolved.key
                // Every contract id of the resolved member becomes an anchor, so deleting the
                // original anchor contract still resolves through a sibling.
                anchorIds = resolved.contracts.map { it.id }
            }
            // Deleted is reported only after an earlier emission resolved the member; a member
            // never found gives plain not-found instead.
            val wasDeleted = resolved == null && shown
            shown = shown || resolved != null
            MemberDetailUiState(false, resolved, resolved == null, wasDeleted)
        }
        .flowOn(Dispatchers.Default)
        .catch { emit(MemberDetailUiState(false, null, true)) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MemberDetailUiState())
}
