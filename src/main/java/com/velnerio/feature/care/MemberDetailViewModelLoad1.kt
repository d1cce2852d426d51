/*
 * Fetches a member's detail, progress and templates at once and merges them into the screen state
 * in one update. Only the detail result decides success or failure. Failed progress or templates
 * results keep their previous values.
 */
package com.velnerio.feature.care

import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

private suspend fun MemberDetailViewModel.loadDetails(first: Boolean) {
    // Only the first load shows loading and clears an old failure, so a refresh keeps the current
    // screen visible.
    if (first) _state.update { it.copy(loading = true, failure = null) }
    // 상세, 진행 상황, 템플릿을 동시에 요청
    coroutineScope {
        val d = async { api.detail(memberId) }
        val p = async { api.progress(memberId) }
        val t = async { api.templates() }
        val detail = d.await()
        val progress = p.await()
        val templates = t.await()
        when (detail) {
            is ServerResult.Err -> _state.update {
                // A failure is shown only when no detail has loaded yet. A failed refresh over
                // loaded data keeps the old failure value.
                it.copy(loading = false, failure = if (it.detail == null) detail.error.toFailure() else it.failure)
            }
            is ServerResult.Ok -> {
                // The cursor is set before the state update because hasMoreTimeline reads it. A
                // failed progress call keeps the previous cursor.
                if (progress is ServerResult.Ok) notesCursor = progress.value.next
                _state.update {
                    it.copy(
                        loading = false, failure = null,
                        detail = detail.value,
                        progress = (progress as? ServerResult.Ok)?.value?.let { v ->
                            v.copy(notes = CareLogic.sortNotes(v.notes))
                        } ?: it.progress,
                        templates = (templates as? ServerResult.Ok)?.value ?: it.templates,
                        hasMoreTimeline = notesCursor != null,
                    )
                }
                // A progress error only sends a message, while the detail from this call is still
                // applied.
                if (progress is ServerResult.Err) _messages.trySend(progress.error.message)
            }
        }
    }
}
