package com.velnerio.feature.inventory.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiService
import com.velnerio.core.server.serverMessageOr
import com.velnerio.feature.inventory.ai.AnalysisOutcome
import com.velnerio.feature.inventory.ai.InventoryAnalyzer
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.model.DraftEvent
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.model.RecordDraft
import com.velnerio.feature.inventory.model.reduce
import com.velnerio.feature.inventory.model.validate
import com.velnerio.feature.inventory.model.values
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryItem

/**
 * 기록 상세/편집/재분석/삭제 화면의 상태와 동작.
 *
 * 재분석 결과는 바로 덮어쓰지 않고 화면 드래프트로 올려, 사용자가
 * 기존 값과 새 값을 비교해 고친 뒤 저장하게 둔다.
 *
 * 재분석은 첨부한 사진이 아니라 기록에 저장된 이미지를 다시 보낸다.
 */
class InventoryDetailViewModel(
    private val recordId: Long,
    private val repository: InventoryStore,
    private val analyzer: InventoryAnalyzer,
    private val ai: AiService,
) : ViewModel() {

    private val _state = MutableStateFlow(DetailUiState())
    val state: StateFlow<DetailUiState> = _state.asStateFlow()

    val aiState: StateFlow<AiAccountState>
        get() = ai.state

    init {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            // A failed lookup and a missing record both end in notFound.
            val record = runCatching { repository.getRecord(recordId) }.getOrNull()
            _state.update {
                if (record == null) {
                    it.copy(loading = false, notFound = true)
                } else {
                    it.copy(
                        loading = false,
                        record = record,
                        draft = RecordDraft.fromRecord(record),
                        dirty = false,
                    )
                }
            }
        }
    }

    // ── 드래프트 편집 ────────────────────────────────────────────────

    /**
     * 사용자의 입력 이벤트를 드래프트에 반영하고 편집된 것으로 표시한다.
     * 기록을 아직 불러오지 못했으면 무시한다.
     */
    fun onDraftEvent(event: DraftEvent) {
        // Events that arrive before loading finishes are dropped, because there is no record to
        // edit yet.
        if (_state.value.record == null) return
        _state.update {
            it.copy(
                draft = it.draft.reduce(event),
                dirty = true,
            )
        }
    }

    /** 편집/분석 결과를 전부 버리고 저장된 값으로 되돌린다. */
    fun revert() {
        // The analysis is cancelled first so that its result is not merged into the restored
        // draft.
        analysisJob?.cancel()
        val record = _state.value.record ?: return
        _state.update {
            it.copy(
                draft = RecordDraft.fromRecord(record),
                dirty = false,
                showValidation = false,
                pending = null,
                analyzing = false,
                step = null,
            )
        }
    }

    // ── AI 재분석 ────────────────────────────────────────────────

    /**
     * 재분석 작업. 결과를 받기 전에 다시 시작하거나 취소할 수 있도록 붙잡아 둔다.
     * 새로 시작하면 이전 작업을 먼저 끊는다.
     */
    private var analysisJob: Job? = null

    /**
     * 저장된 이미지를 AI로 다시 분석해 드래프트에 채운다.
     * 성공해도 즉시 저장하지 않는다.
     */
    fun reanalyze(provider: AiProvider?) {
        val record = _state.value.record ?: return
        analysisJob?.cancel()
        analysisJob = viewModelScope.launch {
            // 계정을 지정하지 않았으면 지금 활성화된 계정을 화면에 보여 준다.
            val activeProvider = provider ?: analyzer.awaitAiState().activeProvider
            _state.update {
                it.copy(
                    analyzing = true,
                    step = null,
                    analyzingProvider = activeProvider,
                    analysisStartedAt = System.currentTimeMillis(),
                    aiError = null,
                    lastProvider = provider,
                )
            }
            // Progress steps are written straight into state while analysis runs. The result is
            // applied only after this call returns.
            val outcome = analyzer.analyze(record.imagePath, provider) { step ->
                _state.update { s -> s.copy(step = step) }
            }
            when (outcome) {
                AnalysisOutcome.NoProvider -> _state.update {
                    // The requested provider goes into the error as is, and it may be null.
                    it.copy(analyzing = false, aiError = AiError.NotLoggedIn(provider))
                }
                is AnalysisOutcome.Failure -> _state.update {
                    it.copy(
                        analyzing = false,
                        aiError = outcome.error,
                        lastProvider = provider ?: outcome.error.provider,
                    )
                }
                is AnalysisOutcome.Success -> {
                    val extraction = outcome.extraction
                    // 사진에 기록이 여러 개면 이 기록에 맞는 것을 고른다.
                    val picked = extraction.bestMatch(record.date, _state.value.draft.category)
                    val aiDraft = picked?.toDraft(extraction.supplier)
                        ?: RecordDraft(
                            category = _state.value.draft.category,
                            needsReview = InventoryField.entries.toSet(),
                        )

                    val count = extraction.records.size
                    val notice = buildList {
                        if (count > 1) add("이 사진에서 기록 ${count}개를 찾아 이 기록에 맞는 것만 불러왔어요. 나머지는 '재고 추가'로 가져올 수 있어요.")
                        if (count == 0) add("AI가 이 사진에서 입고 기록을 찾지 못했어요.")
                        extraction.notes?.let { add(it) }
                    }.joinToString(" ").ifBlank { null }

                    // pending.aiDraft keeps the AI values unchanged. Only the on-screen draft
                    // takes the memo the user already wrote, so save compares against what the AI
                    // actually produced.
                    _state.update {
                        // 이미 써 둔 메모가 있으면 AI 결과의 메모로 덮지 않는다.
                        val filled = it.draft.memo.ifBlank { null }
                            ?.let { memo -> aiDraft.copy(memo = memo) }
                            ?: aiDraft
                        it.copy(
                            analyzing = false,
                            step = null,
                            pending = PendingAnalysis(
                                aiDraft = aiDraft,
                                provider = outcome.provider.name,
                                model = outcome.model,
                                rawJson = outcome.rawJson,
                                notes = notice,
                                elapsedMillis = outcome.elapsedMillis,
                            ),
                            draft = filled,
                            dirty = true,
                            showValidation = false,
                            message = "새 분석 결과를 불러왔어요. 확인 후 저장해 주세요.",
                        )
                    }
                }
            }
        }
    }

    /** 마지막에 실패한 분석을 같은 설정으로 다시 시도한다. */
    fun retry() = reanalyze(_state.value.lastProvider)

    /** 진행 중인 재분석을 사용자가 직접 멈춘다. */
    fun cancelAnalysis() {
        analysisJob?.cancel()
        // Clearing the job lets stopAnalysisQuietly see that nothing is running.
        analysisJob = null
        _state.update {
            it.copy(
                analyzing = false,
                step = null,
                message = "분석을 멈췄어요.",
            )
        }
    }

    /** 진행 중인 재분석을 조용히 멈춘다 — 멈춤 안내를 남기지 않는다. */
    fun stopAnalysisQuietly() {
        // When nothing is running, this returns without touching state.
        if (analysisJob == null && !_state.value.analyzing) return
        analysisJob?.cancel()
        analysisJob = null
        _state.update { it.copy(analyzing = false, step = null) }
    }

    fun dismissAiError() = _state.update { it.copy(aiError = null) }

    // ── 저장 / 삭제 ────────────────────────────────────────────────

    /**
     * 기록을 저장한다.
     *
     * 저장 전에 날짜 형식과 빠진 항목을 다시 확인한다 — 빠진 항목이 있으면 확인받기 전에는 저장하지 않는다.
     * [confirmedMissing]이 true이면 사용자가 이미 확인하고 동의한 것이다.
     */
    fun save(confirmedMissing: Boolean = false) {
        val current = _state.value
        val record = current.record ?: return
        // saving is set synchronously below, before the launch, so a second tap cannot start
        // another save.
        if (current.saving) return

        val draft = current.draft
        val outcome = draft.validate()
        // A bad date blocks saving even if missing fields were confirmed. missing is cleared so
        // the confirmation prompt does not also appear.
        if (!outcome.canSave) {
            _state.update {
                it.copy(showValidation = true, confirmMissing = null, message = "날짜를 확인해 주세요")
            }
            return
        }
        // This stores the missing fields for confirmation. The caller is expected to call
        // save(true) after the user agrees.
        if (!confirmedMissing && outcome.missing.isNotEmpty()) {
            _state.update { it.copy(confirmMissing = outcome.missing) }
            return
        }

        _state.update { it.copy(saving = true, confirmMissing = null) }
        viewModelScope.launch {
            // AI가 낸 값을 사용자가 고쳤는지 드래프트 값 전체로 비교한다.
            // 직전 재분석 결과가 있으면 그것과, 없으면 AI가 만든 기록일 때 저장된 값과 비교한다.
            val pending = current.pending
            val changed = draft.values() != RecordDraft.fromRecord(record).values()
            // With a pending result, this compares against that result. Otherwise a stored AI
            // record counts as edited if it was already edited or now differs from the saved
            // values. A record not made by AI is never marked edited.
            val diverged = when {
                pending != null -> draft.values() != pending.aiDraft.values()
                record.aiProvider != null -> record.edited || changed
                else -> false
            }

            val updated = record.copy(
                date = outcome.date,
                totalAmount = outcome.amount,
                itemsText = outcome.itemsText,
                items = itemsToSave(record, outcome.itemsText, outcome.items),
                category = draft.category,
                memo = draft.memo.trim(),
                regions = draft.regions,
                aiProvider = pending?.provider ?: record.aiProvider,
                aiModel = pending?.model ?: record.aiModel,
                rawAiJson = pending?.rawJson ?: record.rawAiJson,
                edited = diverged,
                updatedAt = System.currentTimeMillis(),
            )
            try {
                repository.save(updated)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 조용히 삼키지 않고 사용자에게 알린다.
                _state.update {
                    it.copy(saving = false, message = e.serverMessageOr("저장하지 못했어요. 다시 시도해 주세요."))
                }
                return@launch
            }
            // 이후 변경 여부의 기준이 새 값이 되도록 기록과 드래프트를 맞춘다.
            _state.update {
                it.copy(
                    saving = false,
                    record = updated,
                    draft = RecordDraft.fromRecord(updated),
                    dirty = false,
                    showValidation = false,
                    pending = null,
                    savedCount = it.savedCount + 1,
                )
            }
        }
    }

    fun dismissConfirmMissing() = _state.update { it.copy(confirmMissing = null) }

    /** 기록을 삭제한다. */
    fun delete() {
        val record = _state.value.record ?: return
        analysisJob?.cancel()  // 지워질 기록을 위해 여전히 일하고 있을 이유가 없다
        viewModelScope.launch {
            try {
                repository.delete(record)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        analyzing = false,
                        step = null,
                        message = e.serverMessageOr("삭제하지 못했어요. 다시 시도해 주세요."),
                    )
                }
                return@launch
            }
            // deleted is set only after the repository call succeeds.
            _state.update { it.copy(deleted = true) }
        }
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }
}

/**
 * When [itemsText] still equals the record's own text, save the record's items;
 * when the text was edited, save the parse.
 */
fun itemsToSave(
    record: InventoryRecord,
    itemsText: String,
    parsed: List<InventoryItem>,
): List<InventoryItem> = if (itemsText == record.itemsText) record.items else parsed
