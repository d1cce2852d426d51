/*
 * Fetches the member profile, then the AI status, through MeApi in one viewModelScope coroutine,
 * and folds each result into a single state flow exposed read-only. Construction starts the first
 * load; retry and refresh rerun the same sequence. The AI call starts only after the member result
 * has been applied.
 */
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
 * 我的页 ViewModel：拉会员资料与 AI 状态，暴露 MeTabState。
 * init 时首拉一次；之后走 [refresh] / [retry]。
 */
class MeTabViewModel(
    private val api: MeApi,
) : ViewModel() {

    private val _state = MutableStateFlow(MeTabState())
    val state: StateFlow<MeTabState> = _state.asStateFlow()

    init { load(first = true) }

    /** 失败态「重试」按钮：整块重拉并回到 loading。 */
    fun retry() = load(first = true)

    /** 下拉刷新：不回到 loading，已有快照不闪白。 */
    fun refresh() = load(first = false)

    private fun load(first: Boolean) {
        viewModelScope.launch {
            // Only a first load or a retry shows loading and clears an earlier failure; a refresh
            // leaves both as they were until its result arrives.
            if (first) _state.update { it.copy(loading = true, failure = null) }
            when (val r = api.member()) {
                is ServerResult.Ok -> _state.update {
                    it.copy(
                        loading = false, failure = null,
                        member = r.value.member,
                        noProfile = r.value.member == null,  // 未建档案
                        reviewPending = r.value.reviewPending,
                    )
                }
                is ServerResult.Err -> _state.update {
                    // Branch order matters here: a missing profile counts as empty rather than
                    // failed, and a held member snapshot then hides the error, so a failed refresh
                    // over a loaded profile only clears loading.
                    when {
                        // 未建会员档案 → 非错误态
                        r.error.reason == "no_member_profile" -> it.copy(
                            loading = false, failure = null, member = null, noProfile = true,
                        )
                        // 刷新失败但已有档案快照：保留快照，只清 loading
                        it.member != null -> it.copy(loading = false)
                        else -> it.copy(loading = false, failure = r.error.toFailure())
                    }
                }
            }
            // AI 状态失败不影响我的页，直接忽略。
            when (val ai = api.ai()) {
                is ServerResult.Ok -> _state.update { it.copy(ai = ai.value) }
                is ServerResult.Err -> Unit
            }
        }
    }
}
