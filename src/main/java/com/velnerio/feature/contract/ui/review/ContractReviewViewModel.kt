package com.velnerio.feature.contract.ui.review

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiService
import com.velnerio.core.common.NormRect
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.common.appJson
import com.velnerio.core.scan.ScanPipeline
import com.velnerio.core.scan.ScanProcessingPhase
import com.velnerio.core.server.serverMessageOr
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractStore
import com.velnerio.feature.contract.domain.DraftEdit
import com.velnerio.feature.contract.domain.MemberPrefill
import com.velnerio.feature.contract.domain.MemberPrefills
import com.velnerio.feature.contract.domain.PhoneInput
import com.velnerio.feature.contract.domain.PrefillResult
import com.velnerio.feature.contract.domain.applyEdit
import com.velnerio.feature.contract.domain.confirmed
import com.velnerio.feature.contract.domain.reviewChecksAfterEdit
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Confirms and edits the values read from a contract scan before saving it.
 *
 * The scan is enhanced first and then read by the AI when an account is logged in; otherwise the
 * user fills the form by hand. A portal member bound to the anchor contract prefills the draft.
 *
 * The review survives process death as a snapshot in [SavedStateHandle], so a recreated
 * ViewModel resumes the exact draft instead of processing the image again.
 */
class ContractReviewViewModel(
    internal val imagePath: String,
    internal val appContext: Context,
    internal val ai: AiService,
    internal val storage: ScanStorage,
    private val repository: ContractStore,
    internal val savedStateHandle: SavedStateHandle,
    internal val memberAnchorContractId: Long = -1L,
) : ViewModel() {

    internal val _state = MutableStateFlow(ReviewUiState(imagePath = imagePath))

    val state: StateFlow<ReviewUiState> = _state.asStateFlow()

    val aiState: StateFlow<AiAccountState> = ai.state

    private val imageFile: File = File(imagePath)

    /** The review a process death left behind, if any. */
    private val restoredSnapshot =
        savedStateHandle.get<String>(KEY_SNAPSHOT)?.let { raw ->
            runCatching { appJson.decodeFromString(ReviewSnapshot.serializer(), raw) }.getOrNull()
        }

    init {
        viewModelScope.launch { start() }

        // Keep the working contract recoverable after process death.
        persistSnapshots()
    }

    /** Restores the whole review on a process recreation, or starts it fresh. */
    private suspend fun start() {
        // An empty file counts as missing, the same as no file.
        val exists = withContext(Dispatchers.IO) {
            imageFile.isFile && imageFile.length() > 0L
        }
        _state.update { it.copy(imageAvailable = exists) }

        // Keep the scan from being cleaned up while it is under review.
        if (exists) {
            try {
                repository.keepScans(listOf(imagePath))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so clearing the ViewModel stops start() rather than
                // being swallowed as a failed keep.
                throw e
            } catch (e: Exception) {
                // Best effort; the review goes on without it.
            }
        }

        // Snapshots are written only in Ready, so a restored review is always Ready. message,
        // saving, aiError, imageAvailable and enhancedPath are not in it: availability is
        // recomputed above, and an analysis after a restore sends no enhanced image.
        restoredSnapshot?.let { snapshot ->
            _state.update {
                it.copy(
                    phase = ReviewPhase.Ready,
                    draft = snapshot.draft,
                    aiDraft = snapshot.aiDraft,
                    needsCheck = snapshot.needsCheck,
                    hints = snapshot.hints,
                    regions = snapshot.regions,
                    touched = snapshot.touched,
                    aiProvider = AiProvider.entries.firstOrNull { it.name == snapshot.aiProvider },
                    aiModel = snapshot.aiModel,
                    rawAiJson = snapshot.rawAiJson,
                    looksLikeContract = snapshot.looksLikeContract,
                    notice = snapshot.notice,
                    memberPrefill = snapshot.memberPrefill,
                )
            }
            // The snapshot draft already holds any member prefill, so neither the prefill nor the
            // image processing runs again.
            return
        }

        // Prefill from the bound portal member before the image is processed.
        loadMemberPrefill()?.let { prefill ->
            _state.update {
                it.copy(
                    draft = MemberPrefills.startDraft(prefill),
                    memberPrefill = prefill,
                )
            }
        }

        // A member prefill loaded above stays in the draft for manual input.
        if (!exists) {
            // Nothing to enhance or analyze without the image.
            _state.update {
                it.copy(
                    phase = ReviewPhase.Ready,
                    notice = ReviewNotice.ImageMissing,
                    message = "스캔 이미지를 찾을 수 없어요. 직접 입력하거나 다시 스캔해 주세요.",
                )
            }
            return
        }

        _state.update {
            it.copy(
                phase = ReviewPhase.Processing,
                processing = ScanProcessingPhase.Enhancing,
            )
        }
        // A null result still ends in the Failed phase rather than an error; the analysis then
        // reads only the original image.
        val enhanced = ScanPipeline.enhance(storage, imageFile)
        _state.update {
            it.copy(
                cleanPath = enhanced?.absolutePath,
                processing = if (enhanced != null) {
                    ScanProcessingPhase.Done
                } else {
                    ScanProcessingPhase.Failed
                },
            )
        }
        // Leaving Processing is up to [onProcessingFinished].
    }

    /**
     * Called once processing is over: runs the AI analysis when an account is logged in,
     * otherwise leaves the draft for manual input.
     */
    fun onProcessingFinished() {
        // Only acts on this transition.
        if (_state.value.phase != ReviewPhase.Processing) return
        viewModelScope.launch {
            // Give the account state up to 3 seconds to show a login, then go with what it is.
            val account = withTimeoutOrNull(3_000L) { ai.state.first { it.anyLoggedIn } } ?: ai.state.value
            if (account.anyLoggedIn) {
                analyze(null)
            } else {
                // A portal prefill did real work even though no AI ran; say so.
                val prefilled = _state.value.memberPrefill != null
                _state.update {
                    it.copy(
                        phase = ReviewPhase.Ready,
                        notice = ReviewNotice.NoAi,
                        message = if (prefilled) {
                            "회원 정보로 이름과 연락처를 채웠어요. 스캔을 보면서 확인해 주세요."
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }

    /**
     * The portal member bound to the anchor contract, or null when there is no anchor or loading
     * fails.
     */
    private suspend fun loadMemberPrefill(): MemberPrefill? {
        // Ids of zero or below, including the default -1, mean no anchor contract.
        if (memberAnchorContractId <= 0L) return null
        return try {
            val contracts = repository.getAll()
            withContext(Dispatchers.Default) {
                MemberPrefillLoader(contracts, this@ContractReviewViewModel).load()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Writes a fresh snapshot only when the persisted fields change, debounced so a flurry of
     * keystrokes is one write, not one each.
     */
    private fun persistSnapshots() {
        viewModelScope.launch {
            _state
                .map { state ->
                    // Nothing worth restoring until the review is ready.
                    if (state.phase != ReviewPhase.Ready) {
                        // Non-ready states map to null and are dropped, so the last Ready snapshot
                        // stays stored while an analysis runs.
                        null
                    } else {
                        // message, saving and aiError are not part of the snapshot, so changes to
                        // them alone cause no write.
                        ReviewSnapshot(
                            draft = state.draft,
                            aiDraft = state.aiDraft,
                            needsCheck = state.needsCheck,
                            hints = state.hints,
                            regions = state.regions,
                            touched = state.touched,
                            aiProvider = state.aiProvider?.name,
                            aiModel = state.aiModel,
                            rawAiJson = state.rawAiJson,
                            looksLikeContract = state.looksLikeContract,
                            notice = state.notice,
                            memberPrefill = state.memberPrefill,
                        )
                    }
                }
                .filterNotNull()
                .distinctUntilChanged()
                .debounce(400L)
                .collect { snapshot ->
                    // A saved or discarded review is no longer in progress and is not written back.
                    if (_state.value.savedId != null || _state.value.discarded) return@collect
                    savedStateHandle[KEY_SNAPSHOT] =
                        appJson.encodeToString(ReviewSnapshot.serializer(), snapshot)
                }
        }
    }

    /**
     * Runs the AI reading of [imagePath] and merges it with the member prefill.
     *
     * [provider] pins a logged-in provider for an explicit choice; the automatic path passes null.
     */
    fun analyze(provider: AiProvider?) {
        // Checked here as well because analyze can be called directly for a chosen provider.
        if (!imageFile.exists()) {
            _state.update { it.copy(message = "스캔 이미지를 찾을 수 없어 분석할 수 없어요.") }
            return
        }
        // Only the latest analysis may write the draft; a reading from an earlier provider cannot
        // land after a newer one.
        analysisJob?.cancel()
        analysisJob = viewModelScope.launch { runAnalysis(provider) }
    }

    /** The banner text after an analysis, led by disagreements with the member prefill. */
    internal fun analysisMessage(
        needsCheck: Set<ContractField>,
        merged: PrefillResult?,
        prefill: MemberPrefill?,
    ): String {
        val mismatched = merged?.mismatched ?: emptySet()
        // Order of the banner: both member mismatches, then phone, then name, then prefill-filled
        // gaps, then the plain AI result. A NAME mismatch shows the name message even when
        // needsCheck holds three items.
        if (prefill != null && ContractField.PHONE in mismatched && ContractField.NAME in mismatched) {
            return "회원 이름·연락처와 다르게 읽혔어요. 확인해 주세요."
        }
        if (prefill != null) {
            if (ContractField.PHONE in mismatched) {
                return "회원 연락처(${PhoneInput.display(prefill.phoneDigits)})와 달라요. 확인해 주세요."
            }
            if (ContractField.NAME in mismatched) {
                return "회원 이름(${prefill.name})과 달라요. 확인해 주세요."
            }
        }
        if (merged != null && merged.filled.isNotEmpty()) {
            if (needsCheck.isEmpty()) {
                return "회원 정보로 빈 칸을 채웠어요. 내용을 확인하고 저장해 주세요."
            }
            return "회원 정보로 빈 칸을 채웠어요. 확인이 필요한 항목이 ${needsCheck.size}개 있어요."
        }
        if (needsCheck.isEmpty()) {
            return "AI가 계약서를 읽었어요. 내용을 확인하고 저장해 주세요."
        }
        return "확인이 필요한 항목이 ${needsCheck.size}개 있어요."
    }

    /** Cancels an in-flight analysis. The draft already on screen is left as it is. */
    fun cancelAnalysis() {
        analysisJob?.cancel()
        analysisJob = null
        _state.update {
            // The analysis may already have finished and set Ready; that result is then kept and
            // no Cancelled notice is shown.
            if (it.phase == ReviewPhase.Analyzing) {
                it.copy(
                    phase = ReviewPhase.Ready,
                    notice = ReviewNotice.Cancelled,
                    message = "분석을 멈췄어요. 스캔을 보면서 직접 입력해 주세요.",
                )
            } else {
                it
            }
        }
    }

    /** Applies one field edit and updates the checks it affects. */
    fun edit(edit: DraftEdit) {
        _state.update { state ->
            val updated = state.draft.applyEdit(edit)
            // An edit that leaves the value as it was is no correction and never marks the field
            // touched.
            val changed = updated != state.draft
            val (needsCheck, hints) = reviewChecksAfterEdit(state.needsCheck, state.hints, updated, edit)
            state.copy(
                draft = updated,
                needsCheck = needsCheck,
                hints = hints,
                // Only edits after an analysis count as corrections of the reading.
                touched = if (changed && state.analyzed) state.touched + edit.field else state.touched,
            )
        }
    }

    /** The user confirmed one field as correct. */
    fun confirm(field: ContractField) {
        _state.update {
            // A saved review is frozen; confirmations after saving would not reach the record.
            if (it.savedId == null && field in it.needsCheck) {
                it.copy(
                    needsCheck = it.needsCheck.confirmed(field),
                    hints = it.hints - field,
                )
            } else {
                it
            }
        }
    }

    /** The user marked where a field really is on the scan. */
    fun setRegion(field: ContractField, region: NormRect) {
        _state.update {
            if (it.savedId != null) return@update it
            it.copy(regions = it.regions + (field to region))
        }
    }

    /** The user has seen the error of a failed analysis. */
    fun dismissAiError() {
        _state.update { it.copy(aiError = null) }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    /** Validates the draft and inserts it as a new contract record; a review is saved once. */
    fun save() {
        val current = _state.value
        // The record is built from this state; edits made while the insert runs do not reach it.
        if (current.saving || current.phase != ReviewPhase.Ready || current.savedId != null) {
            return
        }
        val issue = current.draft.validationError()
        if (issue != null) {
            _state.update { it.copy(message = issue) }
            return
        }

        // Set before the coroutine starts, so a second tap before the insert returns is turned
        // away by the saving check.
        _state.update { it.copy(saving = true) }

        viewModelScope.launch {
            val base = ContractRecord(
                // Only link the scan when it was there.
                imagePath = imagePath.takeIf { current.imageAvailable },
                aiProvider = current.aiProvider?.name,
                aiModel = current.aiModel,
                rawAiJson = current.rawAiJson,
                // Whether what the owner ended up keeping differs from the AI reading.
                edited = current.aiDraft?.let { !current.draft.sameValuesAs(it) } ?: false,
            )
            val record = current.draft.applyTo(base)

            val result = try {
                Result.success(repository.insert(record))
            } catch (e: CancellationException) {
                // Rethrown so a cancelled scope ends the coroutine instead of showing a save
                // error; the other catch blocks do the same.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { id ->
                    // A saved review is no longer in progress; the snapshot must not resurrect it.
                    savedStateHandle.remove<String>(KEY_SNAPSHOT)
                    // savedId non-null makes save, confirm, setRegion and discard do nothing from
                    // here on.
                    _state.update { it.copy(saving = false, savedId = id, savedName = record.name) }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            saving = false,
                            message = error.serverMessageOr(
                                "저장하지 못했어요. 저장 공간을 확인하고 다시 시도해 주세요.",
                            ),
                        )
                    }
                }
        }
    }

    fun discard() {
        // A saved scan belongs to its record and is kept.
        if (_state.value.savedId != null) return
        // Stop an in-flight analysis from writing into the abandoned draft.
        analysisJob?.cancel()
        viewModelScope.launch {
            withContext(Dispatchers.IO) { discardImage() }
            // Removed only after the files are gone, so a recreated ViewModel never restores a
            // draft whose scan was deleted.
            savedStateHandle.remove<String>(KEY_SNAPSHOT)
            _state.update { it.copy(discarded = true) }
        }
    }

    private var analysisJob: Job? = null

    private companion object {
        const val DONE_HOLD_MILLIS = 450L

        /** One [SavedStateHandle] entry for the entire reviewable draft. */
        const val KEY_SNAPSHOT = "contract.review.snapshot"
    }
}
