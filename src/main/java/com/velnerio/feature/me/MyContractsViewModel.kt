package com.velnerio.feature.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the "my contracts" (我的报单 / 合同) screen — loads the caller's
 * contracts, ordered by [MeLogic.sortContracts].
 * The `no_member_profile` error is a distinct EMPTY state, not a generic
 * failure.
 */
class MyContractsViewModel(
    private val api: MeApi,
) : ViewModel() {

    private val _state = MutableStateFlow(MyContractsState())
    val state: StateFlow<MyContractsState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Drops any earlier failure so a retry starts clean; previous items stay visible while
            // loading.
            _state.update { it.copy(loading = true, failure = null) }
            when (val res = api.contracts()) {
                is ServerResult.Ok -> _state.update {
                    // Clears noProfile, which an earlier load may have set.
                    it.copy(loading = false, items = MeLogic.sortContracts(res.value), noProfile = false)
                }
                is ServerResult.Err -> _state.update {
                    // Matching this reason keeps failure null, so the screen shows the empty
                    // no-profile state instead of an error; items are left as they were.
                    if (res.error.reason == "no_member_profile") {
                        // No member profile — empty state, not a failure.
                        it.copy(loading = false, noProfile = true)
                    } else {
                        it.copy(loading = false, failure = res.error.toFailure())
                    }
                }
            }
        }
    }
}
