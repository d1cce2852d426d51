/*
 * Builds the contract detail screen state by combining the repository's flow for one record with a
 * local MutableStateFlow of edit, save, delete and image-export flags. The record is mapped to
 * missing, failed or found, and the image file's existence is checked off the main thread. Each
 * action reads the combined state, sets a busy flag in the local flow, then launches a coroutine
 * that calls the store. On success it records the result, and on failure it clears the flag and
 * sets a message. Edits stay in a draft that is null until the first edit, so the stored record
 * serves as the baseline for the dirty check.
 */
package com.velnerio.feature.contract.ui.detail

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.scan.ImageActions
import com.velnerio.core.server.serverMessageOr
import com.velnerio.feature.contract.data.ContractStore
import com.velnerio.feature.contract.domain.ContractDraft
import com.velnerio.feature.contract.domain.ContractExport
import com.velnerio.feature.contract.domain.DraftEdit
import com.velnerio.feature.contract.domain.applyEdit
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 계약서 상세의 ViewModel. 레코드 흐름과 그 위에 쌓인 편집 초안([Local])을 합쳐 [state]를 만든다.
 *
 * [Local.draft]가 널이면 "저장된 값 그대로"다 — [state]가 매번 [ContractDraft.from]으로 채우므로,
 * 레코드가 새 값으로 바뀌면 그 값이 초안 기준값이 된다.
 */
class ContractDetailViewModel(
    private val contractId: Long,
    private val appContext: Context,
    private val repository: ContractStore,
) : ViewModel() {

    /**
     * Holds everything that does not come from the repository. It is changed only through update,
     * so each coroutine's completion replaces just its own fields.
     */
    private val local = MutableStateFlow(Local())

    /**
     * A null record becomes Missing. imageAvailable is true only when the path is non-blank and
     * names an existing file; for example, an empty path gives false without touching the disk.
     */
    private val loaded: Flow<Loaded> = repository.observe(contractId)
        .map { record ->
            if (record == null) Loaded.Missing
            else Loaded.Found(
                record = record,
                imageAvailable = record.imagePath?.isNotBlank() == true && File(record.imagePath).isFile,
            )
        }
        // flowOn은 그 위의 map까지 묶어서 File(path).isFile도 백그라운드로 올린다.
        .flowOn(Dispatchers.IO)
        // 업스트림 오류는 불러오기 실패 상태로 바꾼다.
        .catch { emit(Loaded.Failed) }

    /**
     * Re-emits whenever either the record or the local flags change. WhileSubscribed(5_000) keeps
     * the upstream running for five seconds after the last collector leaves, and the default state
     * is the value before the first emission.
     */
    val state: StateFlow<ContractDetailUiState> = combine(loaded, local) { loadedState, localState ->
        when (loadedState) {
            Loaded.Loading -> ContractDetailUiState()
            // 삭제 중이거나 삭제된 뒤에는 missing으로 보지 않는다.
            Loaded.Missing -> ContractDetailUiState(
                loading = false,
                notFound = !localState.deleted && !localState.deleting,
                deleted = localState.deleted,
                message = localState.message,
            )
            // A local message takes precedence, so a save or delete error is not hidden behind the
            // generic load error.
            Loaded.Failed -> ContractDetailUiState(
                loading = false,
                notFound = !localState.deleted && !localState.deleting,
                deleted = localState.deleted,
                message = localState.message ?: "계약서를 불러오지 못했어요.",
            )
            is Loaded.Found -> {
                val baseline = ContractDraft.from(loadedState.record)
                // While no edit exists, a newly emitted record flows straight into the draft.
                // After an edit, the draft keeps its values and dirty compares them with the
                // newest stored record.
                val draft = localState.draft ?: baseline
                ContractDetailUiState(
                    loading = false,
                    record = loadedState.record,
                    imageAvailable = loadedState.imageAvailable,
                    draft = draft,
                    dirty = !draft.sameValuesAs(baseline),
                    saving = localState.saving,
                    justSaved = localState.justSaved,
                    deleting = localState.deleting,
                    deleted = localState.deleted,
                    savingImage = localState.savingImage,
                    message = localState.message,
                )
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ContractDetailUiState())

    /** 사용자의 한 번의 편집을 초안에 반영한다. */
    fun edit(edit: DraftEdit) {
        val current = state.value
        val record = current.record
        // Edits are ignored before a record is shown or while a save is running, so the values
        // being written stay fixed.
        if (record == null || current.saving) return
        // The first edit seeds the draft from the record and then applies the change.
        local.update { it.copy(draft = (it.draft ?: ContractDraft.from(record)).applyEdit(edit)) }
    }

    /** 초안을 저장된 값으로 되돌린다. */
    fun revert() {
        // With the draft null, state falls back to the baseline, so dirty becomes false.
        local.update { it.copy(draft = null) }
    }

    /** 안내 메시지를 읽었음을 기록한다. */
    fun consumeMessage() {
        local.update { it.copy(message = null) }
    }

    /** [ContractDetailUiState.justSaved] 신호를 내린다. */
    fun consumeJustSaved() {
        local.update { it.copy(justSaved = false) }
    }

    /** 편집된 [ContractDraft]를 저장한다. 값이 저장된 것과 다르면 레코드의 edited를 켠다. */
    fun save() {
        val current = state.value
        val original = current.record ?: return
        // Nothing is saved when the draft matches the record. A validation error is shown as a
        // message instead of being written.
        if (current.saving || !current.dirty) return
        val invalid = current.draft.validationError()
        if (invalid != null) {
            local.update { it.copy(message = invalid) }
            return
        }

        // edited stays true once set, and it turns on when the draft's values differ from the
        // record's.
        val sameAsSave = current.draft.sameValuesAs(ContractDraft.from(original))
        val updated = current.draft.applyTo(original).copy(
            edited = original.edited || !sameAsSave,
        )

        // saving is raised before the coroutine starts, which blocks further edits and saves once
        // state reflects it.
        local.update { it.copy(saving = true) }
        viewModelScope.launch {
            val result: Result<Unit> = try {
                repository.update(updated)
                Result.success(Unit)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the scope is not reported as a save
                // failure.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // On success the draft is cleared so the screen follows the stored record, and
            // justSaved stays set until consumeJustSaved is called.
            result
                .onSuccess { local.update { it.copy(draft = null, saving = false, justSaved = true) } }
                .onFailure { e -> local.update { it.copy(saving = false, message = e.serverMessageOr("저장하지 못했어요. 다시 시도해 주세요.")) } }
        }
    }

    fun delete() {
        val original = state.value.record ?: return
        // This reads the local flow directly rather than the derived state.
        if (local.value.deleting) return
        local.update { it.copy(deleting = true) }
        viewModelScope.launch {
            val result: Result<Unit> = try {
                repository.delete(original)
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // On success deleted is set, which keeps the later Missing emission from showing as
            // not found.
            result
                .onSuccess { local.update { it.copy(deleting = false, deleted = true) } }
                .onFailure { e -> local.update { it.copy(deleting = false, message = e.serverMessageOr("삭제하지 못했어요. 다시 시도해 주세요.")) } }
        }
    }

    /**
     * 원본 스캔을 [ImageActions.saveToGallery]로 갤러리에 저장한다.
     */
    fun saveImageToGallery() {
        val record = state.value.record ?: return
        val path = record.imagePath
        // The existence check from the loaded flow, a non-blank path and no export in progress are
        // all required.
        if (!state.value.imageAvailable || path.isNullOrBlank() || state.value.savingImage) return
        local.update { it.copy(savingImage = true) }
        viewModelScope.launch {
            // saveToGallery returns a Result, and getOrThrow turns its failure into an exception
            // that the catch below wraps again.
            val result: Result<Uri> = try {
                Result.success(
                    ImageActions.saveToGallery(appContext, File(path), ContractExport.scanDisplayName(record)).getOrThrow()
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // The elvis fallback applies only in the failure branch: the exception's message is
            // used when present, otherwise a generic failure text.
            local.update {
                it.copy(
                    savingImage = false,
                    message = if (result.isSuccess) "갤러리에 저장했어요" else result.exceptionOrNull()?.message ?: "갤러리에 저장하지 못했어요.",
                )
            }
        }
    }
}
