package com.velnerio.feature.migration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.MigrationReadException
import com.velnerio.core.server.MigrationStep
import com.velnerio.core.server.PhoneSummary
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * The migration flow's view model. It reads the phone's own record first,
 * decides whether this is a resume or a fresh start, and then drives the
 * upload. Reading, starting and "move anyway" cancel the job still in flight
 * before launching a new one.
 */
class MigrationViewModel(
    private val runner: MigrationRunner,
) : ViewModel() {
    private val _state = MutableStateFlow<MigrationUi>(MigrationUi.Reading)
    val state: StateFlow<MigrationUi> = _state.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    private var plan: MigrationPlan? = null

    /** The in-flight job, so a new action can cancel it. */
    private var job: Job? = null

    /** The import whose server-data warning was already moved past, so a resend does not warn again. */
    private var acknowledgedImportId: String? = null

    init {
        open()
    }

    /**
     * Reads the phone and, if the saved import is already finalized on the
     * server, opens the comparison for that one instead.
     */
    fun open() {
        job?.cancel()
        job =
            viewModelScope.launch {
                _state.value = MigrationUi.Reading
                val saved = runner.saved()
                if (saved != null) {
                    val existing = runner.state(saved.importId)
                    // A finalized import skips the phone read. An error from the server here falls
                    // through to a fresh read.
                    if (existing is ServerResult.Ok && existing.value.import.status == "finalized") {
                        showCompare(existing.value)
                        return@launch
                    }
                }
                try {
                    val read = runner.plan()
                    plan = read
                    val phoneSummary = read.summary
                    val hasData = runner.serverHasData()
                    _state.value = MigrationUi.Intro(phoneSummary, hasData, resumable = saved != null)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    showReadFailure(cause)
                }
            }
    }

    /** A failed phone read: its own message when it carries one, else the general one. */
    private fun showReadFailure(cause: Exception) {
        val text =
            (cause as? MigrationReadException)?.message ?: "이 폰의 기록을 읽지 못했어요. 다시 시도해 주세요."
        _state.value = MigrationUi.Failed(text, offline = false, canResume = false)
    }

    /**
     * Starts one upload. A call while an upload is already running is ignored;
     * otherwise any job still in flight is cancelled first.
     */
    fun start() {
        // Avoids cancelling an upload partway through on a repeated tap.
        if (_state.value is MigrationUi.Uploading) return
        job?.cancel()
        job =
            viewModelScope.launch {
                val read =
                    plan ?: try {
                        runner.plan().also { plan = it }
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        showReadFailure(cause)
                        return@launch
                    }
                // Show the pressed state while the server is asked whether it
                // already holds data.
                (_state.value as? MigrationUi.Intro)?.let { _state.value = it.copy(starting = true) }
                val begun =
                    when (val result = runner.begin(read.summary)) {
                        is ServerResult.Err -> {
                            fail(result.error)
                            return@launch
                        }
                        is ServerResult.Ok -> result.value
                    }
                // Skipped when this import's warning was already moved past, so a resend after
                // "move anyway" goes straight to the upload.
                if (MigrationRunner.warnServerData(begun, acknowledgedImportId)) {
                    // Stop before anything is sent and ask, instead of quietly
                    // piling the old phone on top of what the server already holds.
                    val current = _state.value as? MigrationUi.Intro
                        ?: MigrationUi.Intro(read.summary, true, resumable = runner.saved() != null)
                    _state.value = current.copy(
                        serverWarning = begun.serverHasData,
                        warningImportId = begun.import.id,
                        starting = false,
                    )
                    return@launch
                }
                upload(read, begun.import.id)
            }
    }

    /** The user already knows the server has data and wants this phone moved anyway. */
    fun continueAnyway() {
        val intro = _state.value as? MigrationUi.Intro ?: return
        val id = intro.warningImportId ?: return
        val read = plan ?: return
        // Set before uploading so that a later start() for the same import does not ask again.
        acknowledgedImportId = id
        job?.cancel()
        job =
            viewModelScope.launch {
                upload(read, id)
            }
    }

    /** The user backs out of the warning without moving anything. */
    fun stopAtWarning() {
        val intro = _state.value as? MigrationUi.Intro ?: return
        _state.value = intro.copy(serverWarning = null, warningImportId = null, starting = false)
    }

    /** Sends the prepared plan and shows the comparison, or the failure. */
    private suspend fun upload(
        read: MigrationPlan,
        importId: String,
    ) {
        // The bar counts every photo plus every batch item, e.g. 3 photos and batches of 10 and 5
        // give 18.
        val total = read.photos.size + read.batches.sumOf { it.count }
        // Shown until the runner's first progress report arrives.
        _state.value = MigrationUi.Uploading(MigrationStep.PHOTOS, 0, total)
        val sent =
            runner.upload(read, importId) { progress ->
                _state.value = MigrationUi.Uploading(progress.step, progress.done, progress.total)
            }
        when (sent) {
            is ServerResult.Ok -> showCompare(sent.value)
            is ServerResult.Err -> fail(sent.error)
        }
    }

    /** Turns a finalized import into the comparison screen. */
    private fun showCompare(state: ImportState, canRedo: Boolean = true) {
        // Falls back to this phone's read, then to an empty summary, so the comparison always has
        // rows.
        val phone = state.phone ?: plan?.summary ?: PhoneSummary()
        val server = state.server ?: PhoneSummary()
        val serverOnly = state.serverOnly.total
        val phoneRows = MigrationCompare.rows(phone, server, serverOnly)
        // Items only the server holds are listed separately, so they are kept out of the
        // differences.
        val differences = MigrationCompare.withoutServerOnly(state.diffs, serverOnly)
        _state.value =
            MigrationUi.Compare(
                importId = state.import.id,
                rows = phoneRows,
                stockDiffs = MigrationCompare.stockDiffs(differences),
                extraRows = MigrationCompare.diffRows(differences, phoneRows),
                notes = MigrationCompare.notes(differences),
                serverOnly = MigrationCompare.serverOnlyRows(state.serverOnly),
                serverOnlyCount = serverOnly,
                rebuildDiffCount = state.rebuildDiffs.size,
                allSame = MigrationCompare.allSame(phoneRows, differences),
                canRedo = canRedo,
            )
    }

    private fun fail(error: ServerError) {
        val closed = MigrationRunner.isClosed(error)
        // Closed, in-use or bad-item errors cannot succeed on a resend, so no retry is offered for
        // them.
        val stale = closed || MigrationRunner.isInUse(error) || MigrationErrors.isBadItem(error)
        _state.value =
            MigrationUi.Failed(
                message = if (closed) "이 폰의 기록은 이미 옮기고 확인했어요." else error.message,
                offline = error.code == ServerErrorCode.NETWORK,
                canResume = !stale,
            )
    }

    /**
     * The user confirms the comparison. If the server answers that the import
     * still needs finalizing, it is finalized and the fresh comparison is shown
     * for the user to confirm again.
     */
    fun confirm() {
        val compare = _state.value as? MigrationUi.Compare ?: return
        // Ignores a second tap while a confirm or finalize is still pending.
        if (compare.busy) return
        _state.value = compare.copy(busy = true)
        // Not kept in job, so open() or start() never cancel a confirm already sent.
        viewModelScope.launch {
            when (val result = runner.confirm(compare.importId)) {
                is ServerResult.Ok -> _state.value = MigrationUi.Done
                is ServerResult.Err -> if (!MigrationRunner.needsFinalize(result.error)) {
                    _state.value = compare.copy(busy = false)
                    _message.value = result.error.message
                } else {
                    when (val finalized = runner.finalize(compare.importId)) {
                        // The server's record changed under this screen, so show
                        // the fresh comparison and make the user confirm that one.
                        is ServerResult.Ok -> {
                            // The incoming canRedo is passed on, because the default of true would
                            // re-enable a redo the server already refused as in use.
                            showCompare(finalized.value, compare.canRedo)
                            _message.value = "서버의 기록이 바뀌어서 다시 맞춰 봤어요. 한 번 더 확인해 주세요."
                        }
                        is ServerResult.Err -> {
                            _state.value = compare.copy(busy = false)
                            _message.value = finalized.error.message
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the server to reset this import and starts the upload over from a
     * fresh read. If the import is already gone it starts over as well; any
     * other error stays on the comparison.
     */
    fun redo() {
        val compare = _state.value as? MigrationUi.Compare ?: return
        // Ignores a second tap while a reset is still pending.
        if (compare.busy) return
        _state.value = compare.copy(busy = true)
        viewModelScope.launch {
            when (val result = runner.reset(compare.importId)) {
                is ServerResult.Ok -> {
                    // Clearing the plan makes start() read the phone again instead of resending
                    // the old read.
                    plan = null
                    start()
                }
                is ServerResult.Err -> {
                    // A missing import needs no reset, so it starts over the same way as a
                    // successful reset.
                    if (result.error.code == ServerErrorCode.NOT_FOUND) {
                        plan = null
                        start()
                    } else {
                        _state.value = compare.copy(
                            busy = false,
                            canRedo = compare.canRedo && !MigrationRunner.isInUse(result.error),
                        )
                        _message.value = result.error.message
                    }
                }
            }
        }
    }

    /**
     * Cleared after display so the same message is not shown again.
     */
    fun consumeMessage() {
        _message.value = null
    }
}
