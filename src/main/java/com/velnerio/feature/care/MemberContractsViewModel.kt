/*
 * Loads one member's contracts through CareApi and exposes them as a read-only StateFlow of
 * MemberContractsState. Construction calls load() once, and each later load() call goes through
 * the same steps: mark loading, then store either the sorted list or a failure.
 */
package com.velnerio.feature.care

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Alle Verträge eines Mitglieds, neueste zuerst. */
class MemberContractsViewModel(
    private val api: CareApi,
    private val memberId: String,
) : ViewModel() {

    private val _state = MutableStateFlow(MemberContractsState())
    val state: StateFlow<MemberContractsState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Clears any earlier failure but keeps the previous items while the new request runs,
            // so a reload does not blank the list.
            _state.update { it.copy(loading = true, failure = null) }
            when (val result = api.contracts(memberId)) {
                is ServerResult.Ok -> _state.update {
                    // Sorts by contractDate, newest first, comparing the strings as text. A null
                    // date becomes "" and so sorts after every dated contract. Equal dates are
                    // then ordered by createdAt, newest first.
                    it.copy(loading = false, items = result.value.sortedWith(
                        compareByDescending<ContractBrief> { c -> c.contractDate.orEmpty() }
                            .thenByDescending { c -> c.createdAt },
                    ))
                }
                is ServerResult.Err -> _state.update { it.copy(loading = false, failure = result.error.toFailure()) }
            }
        }
    }
}
