package com.velnerio.feature.migration

import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MigrationIds
import com.velnerio.core.server.MigrationSource
import com.velnerio.core.server.MigrationStep
import com.velnerio.core.server.PhoneSummary
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicReference

/**
 * The importer.
 * Two phases:
 *
 *   1. [begin] / [upload] / [finalize] — plan uploads then send batches inside
 *      an import. Finished photos and batches are recorded, so a rerun skips them.
 *   2. [confirm] / [reset] — commit or abandon the import.
 */
class MigrationRunner(
    private val server: ServerClient,
    private val media: MediaClient,
    private val sources: List<MigrationSource>,
    private val installId: String,
    private val progress: MigrationProgressStore,
) {
    private val ids = MigrationIds(installId)
    private val progressLock = Mutex()

    /** Saved progress for this install, if any. */
    fun saved(): MigrationProgress? = progress.load()?.takeIf { it.installId == installId }

    /**
     * Read every source and merge into one plan: photos concatenated (deduped by
     * stable id), batches concatenated, a combined summary, and batches ordered
     * by step.
     */
    suspend fun plan(): MigrationPlan {
        val payloads = sources.map { it.read(ids) }
        // With no sources the summary is an empty PhoneSummary.
        val summary = payloads.fold(PhoneSummary()) { sum, p -> sum + p.summary }
        // Batches follow the declaration order of MigrationStep; sortedBy is stable, so batches of
        // one step keep their source order.
        val order = MigrationStep.entries
        return MigrationPlan(
            summary = summary,
            photos = payloads.flatMap { it.photos }.distinctBy { it.spec.id },
            batches = payloads.flatMap { it.batches }
                .sortedBy { order.indexOf(it.step) },
        )
    }

    /**
     * Is there already operational data on the server? Two cheap probes
     * (contracts, then sync), each failing closed to false.
     */
    suspend fun serverHasData(): Boolean {
        // A single row is enough to prove data exists; an error counts as no data and falls
        // through to the next probe.
        val rows = server.request(
            "GET", "/contracts",
            query = mapOf("limit" to "1"),
        ) { it.contains("\"id\"") }
        if (rows is ServerResult.Ok && rows.value) return true
        val sync = server.request(
            "GET", "/sync",
            query = mapOf("after" to "0", "limit" to "1"),
        ) { it.contains("\"id\"") }
        return sync is ServerResult.Ok && sync.value
    }

    /** Full pass: open the import, then upload into it. */
    suspend fun run(
        plan: MigrationPlan,
        onProgress: (UploadProgress) -> Unit = {},
    ): ServerResult<ImportState> {
        val started = when (val r = begin(plan.summary)) {
            is ServerResult.Err -> return r
            is ServerResult.Ok -> r.value
        }
        // The upload runs inside the import that begin just opened.
        return upload(plan, started.`import`.id, onProgress)
    }

    /** Open the server import for [summary]. */
    suspend fun begin(summary: PhoneSummary): ServerResult<ImportEnvelope> =
        server.request(
            method = "POST",
            path = "/admin/import",
            body = serverClientJson.encodeToString(
                ImportStartBody.serializer(),
                ImportStartBody(installId, summary),
            ),
        ) { serverClientJson.decodeFromString(ImportEnvelope.serializer(), it) }

    suspend fun upload(
        plan: MigrationPlan,
        importId: String,
        onProgress: (UploadProgress) -> Unit = {},
    ): ServerResult<ImportState> {
        // Keyed by importId: persisted ids from a DIFFERENT import are stale.
        var progressRecord = progress.load()?.takeIf { it.importId == importId }
            ?: MigrationProgress(installId, importId)
        // Saved straight away so a record left by a different import is replaced before any
        // checkpoint is added.
        progress.save(progressRecord)
        // Total is photos plus the summed batch counts: 3 photos and batches of 10 and 5 give 18.
        val totalItems = plan.photos.size + plan.batches.sumOf { it.count }
        var processed = 0

        // ── Phase 1: photos — bounded parallelism ──
        val processedLock = Mutex()
        val semaphore = Semaphore(PHOTO_PARALLEL)
        val failure = AtomicReference<ServerError?>(null)
        val photoError = coroutineScope {
            plan.photos.map { photo ->
                async {
                    semaphore.withPermit {
                        // Once one transfer fails, nothing else starts.
                        if (failure.get() != null) return@withPermit null
                        val checkpoint = "photo:${photo.spec.id}"
                        if (!progressRecord.done.contains(checkpoint)) {
                            // The import id header ties each media upload to this import.
                            val spec = photo.spec.copy(
                                headers = photo.spec.headers + (IMPORT_HEADER to importId),
                            )
                            when (val up = media.upload(spec, photo.original, photo.clean)) {
                                is ServerResult.Err -> {
                                    // First error wins the race.
                                    failure.compareAndSet(null, up.error)
                                    return@withPermit up.error
                                }
                                is ServerResult.Ok -> progressLock.withLock {
                                    // Photo coroutines run concurrently and share progressRecord, so the
                                    // copy and save are serialized to avoid losing a checkpoint.
                                    progressRecord = progressRecord.copy(done = progressRecord.done + checkpoint)
                                    progress.save(progressRecord)
                                }
                            }
                        }
                        // Counted even when the checkpoint skipped the upload, so a rerun still
                        // reaches totalItems.
                        val count = processedLock.withLock { ++processed }
                        onProgress(UploadProgress(MigrationStep.PHOTOS, count, totalItems))
                        null
                    }
                }
            }.awaitAll().firstOrNull { it != null }
        }
        (failure.get() ?: photoError)?.let { return ServerResult.Err(it) }

        /// ── Phase 2: batches — one request each, in step order ──
        for ((i, b) in plan.batches.withIndex()) {
            // The checkpoint includes the batch's position, so a rerun skips the right batches
            // only if the plan has the same batch order.
            val checkpoint = "batch:${b.step.name}:$i"
            if (!progressRecord.done.contains(checkpoint)) {
                when (val r = server.request(
                    method = b.method,
                    path = "/admin/import/$importId${b.path}",
                    body = b.body,
                ) { }) {
                    is ServerResult.Err -> {
                        // attribute the failure to the item it hit
                        var index = 0
                        // Index is the number of items in earlier batches of the same step: after
                        // two earlier batches of 50 in this step, the failure is reported at item
                        // 100.
                        for (prior in plan.batches.take(i)) {
                            if (prior.step == b.step) index += prior.count
                        }
                        return ServerResult.Err(
                            MigrationErrors.withItem(r.error, b.step, index),
                        )
                    }
                    is ServerResult.Ok -> {}
                }
                // Recorded only after the request succeeds, so a failed batch is sent again on the
                // next run.
                progressRecord = progressRecord.copy(done = progressRecord.done + checkpoint)
                progress.save(progressRecord)
            }
            // Phase 1 has finished here, so processed is updated without the lock.
            processed += b.count
            onProgress(UploadProgress(b.step, processed, totalItems))
        }

        return finalize(importId)
    }

    /** Finalize the uploaded import. */
    suspend fun finalize(importId: String): ServerResult<ImportState> =
        server.request("POST", "/admin/import/$importId/finalize", body = "{}") {
            serverClientJson.decodeFromString(ImportState.serializer(), it)
        }

    suspend fun state(importId: String): ServerResult<ImportState> =
        server.request("GET", "/admin/import/$importId") {
            serverClientJson.decodeFromString(ImportState.serializer(), it)
        }

    /** Confirm the import; clears the saved progress on success. */
    suspend fun confirm(importId: String): ServerResult<ImportInfo> {
        val result = server.request("POST", "/admin/import/$importId/confirm", body = "{}") {
            serverClientJson.decodeFromString(ImportEnvelope.serializer(), it).`import`
        }
        // Progress is kept on failure so the import can still be confirmed or resumed.
        if (result is ServerResult.Ok) progress.clear()
        return result
    }

    /** Abandon the upload. */
    suspend fun reset(importId: String): ServerResult<Unit> {
        val result = server.request("POST", "/admin/import/$importId/reset", body = "{}") { }
        // NOT_FOUND = already gone: clear the saved progress too.
        val gone = (result as? ServerResult.Err)?.error?.code == ServerErrorCode.NOT_FOUND
        // Any other error keeps the saved progress.
        if (result is ServerResult.Ok || gone) progress.clear()
        return result
    }

    companion object {
        /** Warn when the server reports data, unless this import was already acknowledged. */
        fun warnServerData(started: ImportEnvelope, acknowledgedImportId: String?): Boolean =
            started.serverHasData?.any == true && started.import.id != acknowledgedImportId

        fun isClosed(error: ServerError): Boolean = error.reason == "import_closed"
        fun needsFinalize(error: ServerError): Boolean = error.reason == "bad_status"
        fun isInUse(error: ServerError): Boolean = error.reason == "import_in_use"

        const val PHOTO_PARALLEL = 2
        const val IMPORT_HEADER = "x-import-id"
    }
}
