/*
 * Drives one scan session from start to finish: choosing a source, opening the camera scanner or a
 * picker, putting images into a batch, running AI analysis on each image, editing the entries that
 * result, and then saving or discarding. Every transition copies the single ScanUiState flow, and
 * its phase field selects what the screen shows. Changes to the batch go through persist, so
 * restoreOrStart can bring the batch back in REVIEW. Analysis runs as one coroutine per image,
 * tracked in running. pump starts the ids that ScanBatchLogic.nextToStart returns, and each
 * finished analyze calls pump again. The scanner-launched and auto-launched flags are mirrored
 * into SavedStateHandle, so a recreated screen waits for a pending scanner result instead of
 * opening the scanner twice.
 */
package com.velnerio.feature.inventory.ui.scan

import android.content.Context
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.ui.title
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.scan.ScanImport
import com.velnerio.core.scan.ScanPipeline
import com.velnerio.core.scan.ScanProcessingPhase
import com.velnerio.core.scan.ScanSource
import com.velnerio.core.ui.components.ReviewMode
import com.velnerio.feature.inventory.ai.AnalysisOutcome
import com.velnerio.feature.inventory.ai.InventoryAnalyzer
import com.velnerio.feature.inventory.data.InventoryPrefs
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.model.DraftEvent
import com.velnerio.feature.inventory.model.InventoryCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * All state for the scan flow lives in a [MutableStateFlow]; whether the scanner was already
 * launched lives in [SavedStateHandle]. The batch is persisted after every change (see
 * [ScanBatchPersistence]) so it can be restored when the screen comes back.
 */
class InventoryScanViewModel(
    private val savedState: SavedStateHandle,
    internal val repository: InventoryStore,
    private val analyzer: InventoryAnalyzer,
    private val storage: ScanStorage,
    private val prefs: InventoryPrefs,
    private val ai: AiService,
    context: Context,
    /** Requested source name; `null` opens the source chooser. */
    initialSource: String? = null,
) : ViewModel() {

    /**
     * The application context is kept rather than the given one because it outlives the screen. It
     * is later passed to ScanImport.importAll.
     */
    private val appContext = context.applicationContext

    /**
     * Declared above the init block, so it already exists when restoreOrStart reads it during
     * construction. _state follows the same rule.
     */
    private val persistence = ScanBatchPersistence(savedState, appContext.filesDir, viewModelScope)

    /**
     * Internal so that code outside the class that receives this view model, such as saveBatch and
     * discardScans, can update the state.
     */
    internal val _state = MutableStateFlow(ScanUiState())
    val state: StateFlow<ScanUiState> = _state.asStateFlow()

    /**
     * A getter that reads the AI service's flow on each access; this class holds no copy of it.
     */
    val aiState: StateFlow<AiAccountState> get() = ai.state

    /** Analysis jobs in flight, by image id. */
    private val running = HashMap<Int, Job>()
    /**
     * Set only by retryImage and reanalyzeAll. While it is null, analysis lets the account's
     * active provider apply. Once set, it is reused by every later analysis until one of those two
     * methods replaces it.
     */
    private var provider: AiProvider? = null
    /**
     * The coroutine handling the latest scanner result. A new scan cancels it, and discard passes
     * it to discardScans.
     */
    private var processingJob: Job? = null
    /**
     * The running picker import. A new pick cancels it, and discard passes it to discardScans.
     */
    private var importJob: Job? = null

    /**
     * The init block runs after the property initializers above, so _state and persistence are
     * ready here.
     */
    init {
        // The stored review mode is loaded once; a failed read falls back to the default.
        viewModelScope.launch {
            // If reading the preference throws, the default mode is shown instead.
            val mode = runCatching { prefs.reviewMode() }.getOrDefault(ReviewMode.Default)
            _state.update { it.copy(reviewMode = mode) }
        }
        // An unknown or null source name becomes null, which leads to the chooser.
        restoreOrStart(sourceOf(initialSource))
    }

    /**
     * The screen updates at once. The preference write runs in the background and any failure is
     * ignored, so the choice may not survive a restart.
     */
    fun onReviewModeChange(mode: ReviewMode) {
        _state.update { it.copy(reviewMode = mode) }
        viewModelScope.launch { runCatching { prefs.setReviewMode(mode) } }
    }

    private fun restoreOrStart(initialSource: ScanSource?) {
        // Returns the stored batch, or null when nothing was kept.
        val restored = persistence.restore()
        if (restored != null && restored.images.isNotEmpty()) {
            // Images left mid-analysis by a previous run are normalized and saved again.
            val b = ScanBatchLogic.interrupted(restored)
            // Saved before it is shown, so the stored copy matches what the screen displays.
            persist(b)
            // A restored batch always opens in REVIEW. The hint message appears only when images
            // were still being analyzed when the batch was stored.
            _state.update {
                it.copy(
                    phase = ScanPhase.REVIEW,
                    batch = b,
                    scannerLaunched = true,
                    message = if (restored.running)
                        "분석이 중단됐어요. '다시 분석'을 누르거나 직접 입력해 주세요." else null,
                )
            }
            return
        }
        // No resumable batch: clear leftover scan files.
        viewModelScope.launch(Dispatchers.IO) { runCatching { persistence.cleanupStale() } }

        // The scanner was already launched in this session: wait for its result instead of
        // launching it again.
        if (savedState.get<Boolean>(KEY_SCANNER_LAUNCHED) == true) {
            // Marked as launched, so the screen waits for the scanner's result instead of
            // launching it again. autoLaunched is read back so that a later cancel can still close
            // the screen.
            _state.update {
                it.copy(
                    phase = ScanPhase.SCANNER,
                    autoLaunched = savedState.get<Boolean>(KEY_AUTO_LAUNCHED) == true,
                    scannerLaunched = true,
                )
            }
            return
        }

        // skipTips has to be in state before startSource runs, because startSource reads it to
        // choose between INTRO and SCANNER.
        viewModelScope.launch {
            val skipTips = runCatching { prefs.skipScanTips() }.getOrDefault(false)
            _state.update { it.copy(skipTips = skipTips) }
            if (initialSource == null) {
                _state.update { it.copy(phase = ScanPhase.CHOOSER) }
            } else {
                // A source passed in from outside counts as auto-launched, so cancelling it with
                // nothing captured closes the screen instead of showing the chooser.
                startSource(initialSource, autoLaunch = true)
            }
        }
    }

    // ── Scanner capture ──────────────────────────────────────────────

    fun onSourcePicked(source: ScanSource) = startSource(source, autoLaunch = false)

    /** The camera goes to the intro unless tips are skipped; gallery and files open their picker. */
    private fun startSource(source: ScanSource, autoLaunch: Boolean) {
        // The camera path first sets scannerLaunched to false so the UI opens the scanner. Gallery
        // and Files instead set pickRequest for the UI to act on.
        when (source) {
            ScanSource.Camera -> {
                val skipTips = _state.value.skipTips
                // The flag is true only when the camera goes straight to the scanner. Example:
                // autoLaunch = true with skipTips = false shows INTRO with the flag false, so
                // dismissing the intro leads to the chooser, not to closing.
                savedState[KEY_AUTO_LAUNCHED] = autoLaunch && skipTips
                _state.update {
                    it.copy(
                        phase = if (skipTips) ScanPhase.SCANNER else ScanPhase.INTRO,
                        autoLaunched = autoLaunch && skipTips,
                        scannerLaunched = false,
                    )
                }
            }
            // pickRequest stays set until onPickerLaunched clears it, which keeps the UI from
            // opening the picker twice.
            ScanSource.Gallery, ScanSource.Files ->
                _state.update { it.copy(phase = ScanPhase.PICKING, autoLaunched = autoLaunch, pickRequest = source) }
        }
    }

    // ── Source chooser ───────────────────────────────────────────────

    fun dismissChooser() {
        // Calls made outside the chooser phase are ignored.
        if (_state.value.phase != ScanPhase.CHOOSER) return
        val hasBatch = _state.value.batch?.images?.isNotEmpty() == true
        // With images already in the batch, the user returns to review. An empty batch closes the
        // screen.
        if (hasBatch) _state.update { it.copy(phase = ScanPhase.REVIEW) }
        else _state.update { it.copy(closed = true) }
    }

    /** "+ 더 추가" from REVIEW — reopens the chooser unless the batch is full. */
    fun addMore() {
        // Without a batch there is no review screen to add to, so the call does nothing.
        val current = _state.value.batch ?: return
        // 20 is the same per-batch cap that onPicked enforces. At 20 images the phase stays REVIEW
        // and only a message is shown.
        if (current.total >= 20) {
            showMessage("한 번에 20장까지 가져올 수 있어요. 먼저 저장해 주세요.")
            return
        }
        // autoLaunched is cleared so that cancelling the next source returns to review instead of
        // closing the screen.
        _state.update { it.copy(phase = ScanPhase.CHOOSER, autoLaunched = false, openEntryKey = null) }
    }

    /**
     * Follows the same pattern as onReviewModeChange: state first, then a background write whose
     * failure is ignored.
     */
    fun onSkipTipsChange(skip: Boolean) {
        _state.update { it.copy(skipTips = skip) }
        viewModelScope.launch { runCatching { prefs.setSkipScanTips(skip) } }
    }

    /**
     * Setting scannerLaunched to false tells the UI to open the scanner now.
     */
    fun requestScan() {
        _state.update { it.copy(phase = ScanPhase.SCANNER, scannerLaunched = false) }
    }

    /** No-op outside the intro phase. */
    fun dismissIntro() {
        if (_state.value.phase != ScanPhase.INTRO) return
        // Goes to REVIEW with images, closes when auto-launched, and shows the chooser otherwise.
        backToStartOrReview()
    }

    fun onScannerLaunched() {
        // Stored in SavedStateHandle so that a recreated view model takes the waiting branch in
        // restoreOrStart.
        savedState[KEY_SCANNER_LAUNCHED] = true
        _state.update { it.copy(scannerLaunched = true) }
    }

    fun onScannerCancelled() {
        // Cleared before the phase check, so the saved flag is reset even when the phase has
        // already moved on.
        savedState[KEY_SCANNER_LAUNCHED] = false
        if (_state.value.phase != ScanPhase.SCANNER) return
        val hasBatch = _state.value.batch?.images?.isNotEmpty() == true
        // Branch order matters: existing images always lead back to review, even for an
        // auto-launched scan.
        when {
            hasBatch -> _state.update { it.copy(phase = ScanPhase.REVIEW, scannerLaunched = false) }
            // An auto-launched scan with nothing captured leaves the screen.
            _state.value.autoLaunched -> _state.update { it.copy(closed = true) }
            else -> _state.update { it.copy(phase = ScanPhase.CHOOSER, scannerLaunched = false) }
        }
    }

    fun onScannerError(message: String) {
        // The saved flag is reset so that a recreated screen does not wait for a scanner that
        // never opened.
        savedState[KEY_SCANNER_LAUNCHED] = false
        // autoLaunched is cleared first, so a scanner error never closes the screen. It lands on
        // review or the chooser.
        _state.update { it.copy(autoLaunched = false, scannerLaunched = false) }
        backToStartOrReview()
        // A blank message from the scanner is replaced by the default text.
        showMessage(message.ifBlank { "스캐너를 열지 못했어요. 잠시 후 다시 시도해 주세요." })
    }

    // ── Scan result → processing ─────────────────────────────────────

    fun onScanned(uri: Uri) {
        // Results that arrive while processing, analyzing or importing are ignored, so they cannot
        // race the batch updates of that work.
        val busy = _state.value.phase == ScanPhase.PROCESSING ||
            _state.value.phase == ScanPhase.ANALYZING || _state.value.phase == ScanPhase.IMPORTING
        if (busy) return
        // The scanner has returned, so the recreation guard no longer applies.
        savedState[KEY_SCANNER_LAUNCHED] = false

        // Only the latest scan result is processed; an earlier unfinished one is cancelled.
        processingJob?.cancel()
        processingJob = viewModelScope.launch {
            val original = try {
                // Copies the scanned image into storage under the "inventory" area. An IOException
                // sends the user back.
                ScanPipeline.importOriginal(storage, uri, "inventory")
            } catch (e: IOException) {
                _state.update { it.copy(autoLaunched = false, scannerLaunched = false) }
                backToStartOrReview()
                showMessage(e.message ?: "스캔 이미지를 저장하지 못했어요. 다시 스캔해 주세요.")
                return@launch
            }

            // The batch keeps the original file's path. The enhanced file only appears in the
            // processing preview.
            val path = original.absolutePath
            // Scans are numbered by the existing scan labels, not by the batch total.
            val current = _state.value.batch ?: ScanBatch()
            // Example: a batch holding two images labelled with the scan prefix and three picked
            // images gives n = 3, not 6.
            val n = current.images.count { it.label.startsWith(SCAN_LABEL) } + 1
            val batch = ScanBatchLogic.addImages(current, listOf(path to "$SCAN_LABEL$n"))
            persist(batch)

            // Added to an existing batch: analyze right away without the processing preview.
            if (current.images.isNotEmpty()) {
                // The phase is left to startAnalyses, which switches to ANALYZING or, with no AI
                // account, to REVIEW.
                _state.update { it.copy(batch = batch, scannerLaunched = false) }
                startAnalyses()
                return@launch
            }

            // Only the first image of a new batch goes through the processing preview.
            _state.update {
                it.copy(
                    phase = ScanPhase.PROCESSING,
                    batch = batch,
                    processing = ProcessingUi(originalPath = path),
                    scannerLaunched = false,
                    aiError = null,
                )
            }
            // enhance may return null. In that case the preview shows Failed and cleanPath stays
            // null.
            val enhanced = ScanPipeline.enhance(storage, original)
            _state.update {
                it.copy(
                    processing = it.processing?.copy(
                        cleanPath = enhanced?.absolutePath,
                        phase = if (enhanced != null) ScanProcessingPhase.Done
                            else ScanProcessingPhase.Failed,
                    ),
                )
            }
        }
    }

    /** Leaves the processing preview and analyzes the batch. */
    fun startAnalysis() {
        // Only acts from the processing preview. Clearing processing hides it before analysis
        // begins.
        if (_state.value.phase != ScanPhase.PROCESSING) return
        _state.update { it.copy(processing = null) }
        startAnalyses()
    }

    // ── Analysis ─────────────────────────────────────────────────────

    /**
     * Waits for the AI account state. Without a logged-in account the waiting images are
     * switched to manual entry; otherwise analysis starts.
     */
    private fun startAnalyses() {
        // awaitAiState suspends, so the batch is read again afterwards, in case it was cleared
        // while waiting.
        viewModelScope.launch {
            val aiState = analyzer.awaitAiState()
            val current = _state.value.batch ?: return@launch
            // Without any logged-in account, WAITING images become manual entries. Images already
            // analyzed or failed keep their state.
            if (!aiState.anyLoggedIn) {
                var b = current
                for (image in current.images.filter { it.status == ImageStatus.WAITING }) {
                    b = ScanBatchLogic.applyManual(b, image.id)
                }
                persist(b)
                _state.update {
                    it.copy(phase = ScanPhase.REVIEW, batch = b, step = null, aiSkipped = true)
                }
                return@launch
            }
            // An explicitly chosen provider takes precedence over the account's active one for the
            // analyzing display.
            _state.update {
                it.copy(
                    phase = ScanPhase.ANALYZING,
                    step = null,
                    analyzingProvider = provider ?: aiState.activeProvider,
                    analysisStartedAt = System.currentTimeMillis(),
                    aiError = null,
                    aiSkipped = false,
                )
            }
            // Starts the first images. Every finished analysis calls pump again until nothing is
            // left.
            pump()
        }
    }

    /** Starts the next waiting images; moves to REVIEW once nothing is left running. */
    private fun pump() {
        var current = _state.value.batch ?: return
        // nextToStart decides how many images start at once. They are marked ANALYZING before
        // launch so that a later pump does not pick them again.
        val ids = ScanBatchLogic.nextToStart(current)
        if (ids.isNotEmpty()) {
            for (id in ids) {
                current = ScanBatchLogic.markAnalyzing(current, id)
            }
            persist(current)
            _state.update { it.copy(batch = current) }
            for (id in ids) {
                // Each job is recorded under its image id. retryImage and skipImage refuse ids
                // found here, and cancelRunning cancels them.
                running[id] = viewModelScope.launch { analyze(id) }
            }
            return
        }
        // When nothing starts and nothing runs, the analyzing screen gives way to review. In other
        // phases this does nothing.
        if (!current.running && _state.value.phase == ScanPhase.ANALYZING) {
            _state.update { it.copy(phase = ScanPhase.REVIEW, step = null) }
        }
    }

    private suspend fun analyze(imageId: Int) {
        // The image may already be gone, for example after a discard, in which case nothing is
        // analyzed.
        val image = _state.value.batch?.image(imageId) ?: return
        // Step labels are only shown when the batch holds a single image.
        val watched = _state.value.batch?.total == 1
        // The finally block unregisters the job even when analysis throws or is cancelled.
        val outcome = try {
            analyzer.analyze(image.imagePath, provider) { step ->
                if (watched) _state.update { it.copy(step = step) }
            }
        } finally {
            // The identity check keeps an older job from removing a newer job registered for the
            // same image after cancelRunning cleared the map.
            if (running[imageId] === coroutineContext[Job]) running.remove(imageId)
        }

        // The result is applied to the batch as it is now, not to the snapshot taken when the
        // analysis started.
        val current = _state.value.batch ?: return
        // The image was stopped, skipped or retried meanwhile: drop this result.
        if (current.image(imageId)?.status != ImageStatus.ANALYZING) return
        // Each outcome produces a new batch plus an error to show. Only a failure can carry an
        // error.
        val (b, aiError) = when (outcome) {
            AnalysisOutcome.NoProvider -> {
                // No provider was available, so this image falls back to manual entry, as it would
                // without a login.
                _state.update { it.copy(aiSkipped = true) }
                ScanBatchLogic.applyManual(current, imageId) to null
            }
            is AnalysisOutcome.Failure -> {
                // The error's title becomes the image's error text.
                var b = ScanBatchLogic.applyFailure(current, imageId, outcome.error.title())
                // A blocking error fails every image still waiting as well.
                if (isBlocking(outcome.error)) {
                    // Example: with 5 images, an InvalidKey on image 1 while images 4 and 5 are
                    // WAITING fails all three, so pump finds nothing left to start.
                    for (waiting in b.images.filter { it.status == ImageStatus.WAITING }) {
                        b = ScanBatchLogic.applyFailure(b, waiting.id, outcome.error.title())
                    }
                }
                // The error dialog appears for a single-image batch or a blocking error. Otherwise
                // only that image's row shows the failure.
                b to if (watched || isBlocking(outcome.error)) outcome.error else null
            }
            is AnalysisOutcome.Success -> ScanBatchLogic.applySuccess(
                current, imageId, outcome.extraction, outcome.provider.name,
                outcome.model, outcome.rawJson, outcome.elapsedMillis,
            ) to null
        }
        persist(b)
        // A null error keeps any error already shown rather than clearing it.
        _state.update {
            it.copy(
                batch = b,
                aiError = aiError ?: it.aiError,
                lastProvider = if (outcome is AnalysisOutcome.Failure) {
                    // Remembers which provider failed, so that retry can use it again.
                    provider ?: outcome.error.provider
                } else {
                    it.lastProvider
                },
            )
        }
        // Starts the next waiting image or, when none remain and none run, moves to REVIEW.
        pump()
    }

    /** Errors that no further image in the batch can get past. */
    private fun isBlocking(error: AiError): Boolean =
        error is AiError.InsufficientCredit || error is AiError.InvalidKey ||
            error is AiError.NotLoggedIn || error is AiError.PermissionDenied ||
            (error is AiError.ServerRefused && error.reason.blocksAll)

    // ── Recovery actions ─────────────────────────────────────────────

    fun retryImage(imageId: Int, provider: AiProvider? = this.provider) {
        // The call is ignored while that image is still being analyzed.
        val current = _state.value.batch
        if (current == null || current.image(imageId) == null || running.containsKey(imageId)) return
        // The provider is stored for every later analysis. The default argument keeps the current
        // one.
        this.provider = provider
        val b = ScanBatchLogic.retry(current, imageId)
        persist(b)
        _state.update { it.copy(batch = b, openEntryKey = null, aiError = null) }
        // Runs the same account check as the first analysis, so without a login the image returns
        // to manual entry.
        startAnalyses()
    }

    /** 다시 분석: re-reads every row that was not skipped. */
    fun reanalyzeAll(provider: AiProvider?) {
        val current = _state.value.batch ?: return
        // Refused while any image is still analyzing.
        if (current.running) return
        this.provider = provider
        var b = current
        // Skipped rows keep their status. Every other row, done or failed, is reset by retry.
        for (row in current.images.filterNot { it.status == ImageStatus.SKIPPED }) {
            b = ScanBatchLogic.retry(b, row.id)
        }
        persist(b)
        _state.update { it.copy(batch = b, openEntryKey = null, aiError = null) }
        startAnalyses()
    }

    /**
     * Retries the first failed image, or else the first one whose re-read failed, with the
     * provider used last. Returns `null` when there is nothing to retry.
     */
    fun retry(): Unit? {
        val batch = _state.value.batch ?: return null
        // Failed images come first. After them come DONE images whose errorMessage equals the
        // re-read failure text exactly, so the check depends on that exact wording.
        val retryable = batch.failed.firstOrNull()
            ?: batch.images.firstOrNull {
                it.status == ImageStatus.DONE && it.errorMessage == "다시 읽지 못했어요 · 이전 결과를 남겨 뒀어요"
            }
            ?: return null
        // Uses the provider that failed last rather than the stored one.
        retryImage(retryable.id, _state.value.lastProvider)
        // A non-null result tells the caller that a retry was started.
        return Unit
    }

    /** "직접 입력" on an image; opens its first entry when the batch has several. */
    fun manualImage(imageId: Int) {
        val base = _state.value.batch ?: return
        val b = ScanBatchLogic.applyManual(base, imageId)
        persist(b)
        // The first entry created for this image, if any.
        val firstKey = b.entriesOf(imageId).firstOrNull()?.key
        // With a single savable entry no sheet opens. With two or more, the new entry opens so the
        // user knows which one to fill in.
        _state.update {
            it.copy(
                batch = b,
                openEntryKey = if (b.savable.size > 1) firstKey else null,
            )
        }
    }

    fun skipImage(imageId: Int) {
        val current = _state.value.batch ?: return
        // A running image cannot be skipped, which prevents a late result from overwriting the
        // skip.
        if (running.containsKey(imageId)) return
        val b = ScanBatchLogic.skip(current, imageId)
        persist(b)
        _state.update { it.copy(batch = b, openEntryKey = null) }
    }

    /** Cancels running analyses and keeps the batch for review; without images, back to the chooser. */
    fun cancelAnalysis() {
        // Cancelled jobs that still deliver a result are dropped in analyze once stopped has moved
        // their image out of ANALYZING.
        cancelRunning()
        val current = _state.value.batch
        if (current != null && current.images.isNotEmpty()) {
            val b = ScanBatchLogic.stopped(current)
            persist(b)
            _state.update {
                it.copy(
                    phase = ScanPhase.REVIEW,
                    batch = b,
                    step = null,
                    message = "분석을 멈췄어요.",
                )
            }
        } else {
            // With no images there is nothing to review, so the session resets to the chooser as
            // if the scanner had never opened.
            savedState[KEY_SCANNER_LAUNCHED] = false
            _state.update {
                it.copy(
                    phase = ScanPhase.CHOOSER,
                    autoLaunched = false,
                    scannerLaunched = false,
                    step = null,
                )
            }
        }
    }

    fun dismissAiError() {
        _state.update { it.copy(aiError = null) }
    }

    // ── Entry editing ────────────────────────────────────────────────

    fun openEntry(key: Long) {
        // Validation highlighting is reset, so a newly opened entry shows no errors until the next
        // save attempt.
        _state.update { it.copy(openEntryKey = key, showValidation = false) }
    }

    fun closeEntry() {
        _state.update { it.copy(openEntryKey = null) }
    }

    fun onDraftEvent(
        key: Long,
        event: DraftEvent,
    ) {
        // Every draft edit is persisted right away through updateBatch.
        updateBatch { ScanBatchLogic.editEntry(it, key, event) }
    }

    /**
     * Confirming is just the ConfirmAll draft event applied to that entry.
     */
    fun confirmEntry(key: Long) = onDraftEvent(key, DraftEvent.ConfirmAll)

    /** Removes the entry and closes its sheet if it was open. */
    fun removeEntry(key: Long) {
        // The sheet closes only when the removed entry was the one open.
        updateBatch { ScanBatchLogic.removeEntry(it, key) }
        _state.update {
            if (it.openEntryKey == key) it.copy(openEntryKey = null) else it
        }
    }

    /** Moves the given pieces of an entry to another category. */
    fun moveItems(
        key: Long,
        pieceIndexes: Set<Int>,
        target: InventoryCategory,
    ) {
        // Without a batch the move is ignored.
        val current = _state.value.batch ?: return
        val b = ScanBatchLogic.moveItems(current, key, pieceIndexes, target)
        // An unchanged batch means nothing moved, so there is no save and no message.
        if (b == current) return
        persist(b)
        // The source entry may be gone after the move; then its sheet closes.
        val stillThere = b.entry(key) != null
        // When the source entry survives, both entries hold pieces, and the message asks the user
        // to check both amounts.
        _state.update {
            it.copy(
                batch = b,
                openEntryKey = if (stillThere) it.openEntryKey else null,
                message = if (stillThere) "${target.labelWithRo} 옮겼어요. 두 기록의 금액을 확인해 주세요."
                    else "${target.labelWithRo} 옮겼어요.",
            )
        }
    }

    /**
     * Without a batch there are no changes.
     */
    fun hasUserChanges(): Boolean = _state.value.batch?.let(ScanBatchLogic::hasUserChanges) ?: false

    fun hasUserChanges(imageId: Int): Boolean =
        _state.value.batch?.let { ScanBatchLogic.hasUserChanges(it, imageId) } ?: false

    /**
     * crossinline is needed because the lambda is called from this inline function's body rather
     * than passed on. The call is a no-op when there is no batch.
     */
    private inline fun updateBatch(crossinline transform: (ScanBatch) -> ScanBatch) {
        val current = _state.value.batch ?: return
        val b = transform(current)
        persist(b)
        _state.update { it.copy(batch = b) }
    }

    // ── Save ─────────────────────────────────────────────────────────

    /**
     * Saves the batch. Invalid dates open the first affected entry; images without a record
     * ask for confirmation first unless [confirmedMissing] is set.
     */
    fun save(confirmedMissing: Boolean = false) {
        val current = _state.value
        val batch = current.batch ?: return
        // Nothing happens while saving is locked or any image is still analyzing.
        if (current.saveLocked || batch.running) return
        if (batch.savable.isEmpty()) {
            showMessage("저장할 기록이 없어요. 사진을 다시 분석하거나 직접 입력해 주세요.")
            return
        }

        // Dates are checked before missing records, so a date problem always wins over the
        // missing-records question.
        val check = ScanBatchLogic.check(batch)
        if (!check.canSave) {
            // first() requires invalidDates to be non-empty whenever canSave is false. The sheet
            // jumps there only when several entries exist.
            val jump = check.invalidDates.first()
            _state.update {
                it.copy(
                    openEntryKey = if (batch.savable.size > 1) jump else it.openEntryKey,
                    showValidation = true,
                    confirmMissingCount = null,
                    message = "날짜를 확인해 주세요",
                )
            }
            return
        }

        // Example: two images without a record set confirmMissingCount to 2. The dialog's confirm
        // then calls save(true).
        if (!confirmedMissing && check.missing.isNotEmpty()) {
            _state.update { it.copy(confirmMissingCount = check.missing.size) }
            return
        }

        // saving is set before the launch, so the UI locks at once.
        _state.update { it.copy(saving = true, confirmMissingCount = null) }
        viewModelScope.launch {
            try {
                saveBatch(batch, this@InventoryScanViewModel)
            } catch (e: CancellationException) {
                _state.update { it.copy(saving = false) }
                throw e
            }
        }
    }

    fun dismissConfirmMissing() {
        _state.update { it.copy(confirmMissingCount = null) }
    }

    private fun cancelRunning(): List<Job> {
        // The map is copied, then cleared before cancelling, so the finally in analyze finds
        // nothing to remove. The jobs are returned for the caller to wait on.
        val jobs = running.values.toList()
        running.clear()
        jobs.forEach { it.cancel() }
        return jobs
    }

    /** 버리기: stops all work, deletes the batch's files and leaves the screen. */
    fun discard() {
        val state = _state.value
        // Includes the preview's original file, which may not be in the batch yet if processing
        // was interrupted.
        val paths = state.batch?.images?.map { it.imagePath }.orEmpty() +
            listOfNotNull(state.processing?.originalPath)
        // Every job that could still write files is handed over together with the paths.
        val jobs = listOfNotNull(processingJob, importJob) + cancelRunning()
        viewModelScope.launch {
            // NonCancellable lets file deletion finish even if viewModelScope is cancelled while
            // the screen closes.
            withContext(NonCancellable) {
                discardScans(jobs, paths, this@InventoryScanViewModel)
            }
            // The stored batch and scanner flag are dropped, so a reopened screen starts fresh.
            clearPersisted()
            _state.update { it.copy(closed = true) }
        }
    }

    /**
     * A message is shown once and then consumed by the UI.
     */
    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    fun showMessage(message: String) {
        _state.update { it.copy(message = message) }
    }

    // ── Picker → import ──────────────────────────────────────────────

    fun onPickerLaunched() {
        // The picker is open now, so the request is cleared to avoid opening it again.
        _state.update { it.copy(pickRequest = null) }
    }

    fun onPickCancelled() {
        // Mirrors onScannerCancelled for pickers, without the scanner flag.
        if (_state.value.phase != ScanPhase.PICKING) return
        val hasBatch = _state.value.batch?.images?.isNotEmpty() == true
        when {
            hasBatch -> _state.update { it.copy(phase = ScanPhase.REVIEW) }
            // An auto-opened picker with nothing picked leaves the screen.
            _state.value.autoLaunched -> _state.update { it.copy(closed = true) }
            else -> _state.update { it.copy(phase = ScanPhase.CHOOSER) }
        }
    }

    fun onPickError(message: String) {
        // Cleared first, so a picker error never closes the screen.
        _state.update { it.copy(autoLaunched = false) }
        backToStartOrReview()
        showMessage(message.ifBlank { "사진을 고르는 화면을 열지 못했어요." })
    }

    /** Imports the picked images, up to 20 per batch, and starts their analysis. */
    fun onPicked(uris: List<Uri>) {
        // An empty pick is treated as a cancel.
        if (uris.isEmpty()) {
            onPickCancelled()
            return
        }
        val current = _state.value.batch ?: ScanBatch()
        // Example: 17 images in the batch give remaining = 3, so picking 5 shows progress out of 3
        // and only 3 are passed on.
        val remaining = (20 - current.total).coerceAtLeast(0)
        if (remaining == 0) {
            showMessage("한 번에 20장까지 가져올 수 있어요.")
            _state.update { it.copy(phase = ScanPhase.REVIEW) }
            return
        }

        // A newer pick replaces an unfinished import.
        importJob?.cancel()
        _state.update {
            it.copy(
                phase = ScanPhase.IMPORTING,
                importProgress = ImportProgress(0, uris.size.coerceAtMost(remaining)),
            )
        }
        importJob = viewModelScope.launch {
            val batch = try {
                // importAll receives the remaining count as a limit and reports progress through
                // the callback.
                ScanImport.importAll(appContext, storage, uris, "inventory", remaining) { done, total ->
                    _state.update { it.copy(importProgress = ImportProgress(done, total)) }
                }
            } catch (e: CancellationException) {
                // Java's CancellationException is the type behind the coroutine one, so
                // cancellation is rethrown before the generic catch can treat it as a failed
                // import.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(importProgress = null, autoLaunched = false) }
                backToStartOrReview()
                showMessage("파일을 가져오지 못했어요. 다시 시도해 주세요.")
                return@launch
            }
            // A notice from the import is shown even when images were added.
            batch.notice?.let(::showMessage)

            // Nothing usable was imported, so the user goes back without starting analysis.
            if (batch.isEmpty) {
                _state.update { it.copy(importProgress = null, autoLaunched = false) }
                backToStartOrReview()
                return@launch
            }

            // The batch is read again, since it may have changed while the import was running.
            val live = _state.value.batch ?: ScanBatch()
            val b = ScanBatchLogic.addImages(live, batch.images.map { it.originalPath to it.label })
            persist(b)
            _state.update { it.copy(batch = b, importProgress = null) }
            startAnalyses()
        }
    }

    // ── helpers ──────────────────────────────────────────────────────

    /** Back to REVIEW when there are images; otherwise leave (auto-launched) or show the chooser. */
    private fun backToStartOrReview() {
        // Images win. Otherwise an auto-launched session closes, and any other session shows the
        // chooser.
        val hasBatch = _state.value.batch?.images?.isNotEmpty() == true
        _state.update {
            when {
                hasBatch -> it.copy(phase = ScanPhase.REVIEW)
                it.autoLaunched -> it.copy(closed = true)
                else -> it.copy(phase = ScanPhase.CHOOSER)
            }
        }
    }

    /**
     * Every batch change passes through here, so the stored copy follows the screen.
     */
    internal fun persist(batch: ScanBatch) = persistence.save(batch)

    internal fun clearPersisted() {
        persistence.clear()
        // The scanner flag is removed as well, so restoreOrStart on a new screen does not wait for
        // a scanner.
        savedState.remove<Boolean>(KEY_SCANNER_LAUNCHED)
    }

    private companion object {
        /**
         * SavedStateHandle keys. They must stay stable across process recreation for
         * restoreOrStart to read them.
         */
        const val KEY_AUTO_LAUNCHED = "inventory_scan_auto"
        const val KEY_SCANNER_LAUNCHED = "inventory_scan_launched"

        /** Label prefix of images captured by the scanner. */
        const val SCAN_LABEL = "스캔 "

        /**
         * Input is trimmed and lowercased before matching, so " Camera " matches. Any other value
         * gives null and opens the chooser.
         */
        fun sourceOf(raw: String?): ScanSource? = when (raw?.trim()?.lowercase()) {
            "camera", "scan", "카메라" -> ScanSource.Camera
            "gallery", "photos", "갤러리" -> ScanSource.Gallery
            "files", "file", "파일" -> ScanSource.Files
            else -> null
        }
    }
}
