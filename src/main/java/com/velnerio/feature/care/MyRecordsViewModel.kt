/*
 * Runs a read-only records screen: each load fetches progress and templates concurrently and folds
 * both into one StateFlow, while loadMore pages further progress notes using a cursor kept in the
 * view model rather than in the state. A generation counter ties each page request to the load
 * that was current when it started, so a reload in between makes that page be discarded. The file
 * method passes media lookups through and turns any non-Ok result into null.
 */
package com.velnerio.feature.care

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerResult
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 「我的記錄」唯讀檢視。
 *
 * 純讀：同時載入進度與範本；無 member_profile 時另設旗標，不當成一般錯誤。
 */
class MyRecordsViewModel(
    private val api: CareApi,
    private val media: MediaClient,
) : ViewModel() {

    /**
     * Every change goes through update, which applies its lambda atomically, so the load and page
     * coroutines each change only their own fields.
     */
    private val _state = MutableStateFlow(MyRecordsState())
    val state: StateFlow<MyRecordsState> = _state.asStateFlow()

    /** 分頁 cursor 留在 VM，State 只帶 hasMore。 */
    private var cursor: String? = null

    // Bumped by each reload, so an older-page request started before it is dropped.
    private var generation = 0

    init {
        load(resetProgress = true)
    }

    fun retry() = load(resetProgress = true)

    fun refresh() = load(resetProgress = false)

    /**
     * With resetProgress true, a full loading state is shown and an error can surface, but only
     * when the state reports isEmpty. With false, only refreshing is set, and a failure leaves
     * existing data as it is.
     */
    private fun load(resetProgress: Boolean) {
        // The counter is bumped synchronously before launching, so a page request already in
        // flight sees the mismatch when it returns.
        generation++
        viewModelScope.launch {
            _state.update {
                if (resetProgress) it.copy(loading = true, failure = null)
                else it.copy(refreshing = true)
            }
            // Templates failing does not fail the load: on progress Ok, the previous templates are
            // kept.
            val (progressResult, templatesResult) = coroutineScope {
                val p = async { api.myProgress() }
                val t = async { api.templates() }
                p.await() to t.await()
            }
            when (progressResult) {
                is ServerResult.Ok -> {
                    // The cursor restarts from the first page's next, and null means no further
                    // pages, which sets hasMore to false.
                    cursor = progressResult.value.next
                    _state.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            failure = null,
                            noProfile = false,
                            progress = progressResult.value.copy(
                                notes = CareLogic.sortMemberNotes(progressResult.value.notes),
                            ),
                            templates = (templatesResult as? ServerResult.Ok)?.value
                                ?: it.templates,
                            hasMore = cursor != null,
                        )
                    }
                }
                is ServerResult.Err -> _state.update {
                    // The no_member_profile reason is checked first, so it applies even on
                    // refresh.
                    when {
                        // 沒有學員檔案：另設旗標，不當成錯誤。
                        progressResult.error.reason == "no_member_profile" ->
                            it.copy(loading = false, refreshing = false, noProfile = true, failure = null)
                        // 首載失敗且無資料 → 帶錯誤；刷新失敗保留既有資料，不硬擋。
                        resetProgress && it.isEmpty ->
                            it.copy(loading = false, refreshing = false, failure = progressResult.error.toFailure())
                        else -> it.copy(loading = false, refreshing = false)
                    }
                }
            }
        }
    }

    /** 加載更多——與既有紀錄合併去重後重新排序。 */
    fun loadMore() {
        val c = cursor ?: return
        // The flag is set before launching, so a second call made before the first finishes
        // returns here.
        if (_state.value.loadingMore) return
        _state.update { it.copy(loadingMore = true) }
        // For example, if gen is 3 and a refresh runs meanwhile, generation becomes 4, so the page
        // is dropped and only loadingMore is cleared.
        val gen = generation
        viewModelScope.launch {
            val result = api.myProgress(c)
            if (gen != generation) {
                _state.update { it.copy(loadingMore = false) }
                return@launch
            }
            when (result) {
                is ServerResult.Ok -> {
                    cursor = result.value.next
                    _state.update { s ->
                        val merged = (s.progress.notes + result.value.notes).distinctBy { it.id }
                        s.copy(
                            loadingMore = false,
                            hasMore = cursor != null,
                            progress = s.progress.copy(
                                notes = CareLogic.sortMemberNotes(merged),
                            ),
                        )
                    }
                }
                // 加載更多失敗不蓋掉已有清單，也不留原因。
                is ServerResult.Err -> _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    /**
     * 載入媒體檔；失敗時回傳 null。
     */
    suspend fun file(mediaId: String, variant: String): File? {
        // Error details are discarded, so callers cannot tell a failure from any other non-Ok
        // result.
        return (media.file(mediaId, variant) as? ServerResult.Ok)?.value
    }
}
