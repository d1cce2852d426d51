/*
 * Keeps a local cache of inventory records and stock rows in step with a remote server, and turns
 * the cached rows into domain models for the app. New records are first stored locally as pending
 * rows in outbox groups, then sent group by group: scan photos are uploaded through the media
 * client, each group is posted as one batch, and the committed rows replace the pending ones.
 * Incremental `/sync` pages are applied under a mutex, and edits or deletes of synced rows go
 * straight to the server with the row's version, so that a conflict triggers a sync before the
 * error is thrown. In-memory maps hold scan ids, photo ids, stock request ids and server-to-local
 * ids, and local scan files are deleted once a synced server photo covers them. Sign-out, sign-in
 * and owner checks decide which rows and files survive when the user changes.
 */
package com.velnerio.feature.inventory.server

import com.velnerio.core.common.ScanStorage
import com.velnerio.core.scan.AiRead
import com.velnerio.core.scan.ServerScanCleanup
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.ServerStoreException
import com.velnerio.core.server.delete
import com.velnerio.core.server.get
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.data.StockSaveResult
import com.velnerio.feature.inventory.model.AddUndo
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryTotals
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockStats
import com.velnerio.feature.inventory.model.StockText
import com.velnerio.feature.inventory.model.UndoOutcome
import java.io.File
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject


/** アップロード対象の写真ファイルが実在するか。 */
internal suspend fun isUploadFile(original: File): Boolean = original.isFile

/** クリーンアップ対象のファイルが実在するか。 */
internal suspend fun isCleanFile(it: File): Boolean = it.isFile

/** 端末上に写真が実在するか。 */
internal suspend fun isPhotoPresent(path: String): Boolean = File(path).isFile

/** キャッシュ行 → ドメインモデル(regionsJson の復元・SyncState 写像を含む)。 */
fun CachedRecord.toDomain(): InventoryRecord {
    // A null itemsText becomes the empty string, and the parsed item list is built from that same
    // string.
    val items = itemsText.orEmpty()
    // Malformed regionsJson, or JSON that is not an object, gives null here instead of an
    // exception.
    val regions = InventoryWireMapping.regionsFromWire(
        regionsJson?.let { runCatching { serverClientJson.parseToJsonElement(it) as? JsonObject }.getOrNull() },
    )
    // An unparsable date maps to null. aiProvider is "CLAUDE" only when AiRead.readByAi accepts
    // the model, the raw JSON and whether any date, amount or items region exists. The cache state
    // "pending" maps to SENDING, "failed" maps to FAILED, and any other state, such as "synced",
    // maps to no sync state.
    return InventoryRecord(
        id = localId,
        date = date?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() },
        totalAmount = totalAmount,
        itemsText = items,
        items = ItemsText.parse(items),
        category = InventoryCategory.fromStored(category),
        memo = memo,
        imagePath = localImagePath.orEmpty(),
        regions = regions,
        aiProvider = if (AiRead.readByAi(
            aiModel, rawAiJson, regions.date != null || regions.amount != null || regions.items != null,
        )) "CLAUDE" else null,
        aiModel = aiModel, rawAiJson = rawAiJson,
        edited = edited, createdAt = createdAt, updatedAt = updatedAt,
        syncState = when (state) { "pending" -> com.velnerio.feature.inventory.model.RecordSyncState.SENDING; "failed" -> com.velnerio.feature.inventory.model.RecordSyncState.FAILED; else -> null },
    )
}

/** キャッシュ行 → ドメイン在庫(lastInDate の復元)。 */
fun CachedStock.toDomain(): StockItem =
    StockItem(
        id = localId, category = InventoryCategory.fromStored(category), key = nameKey,
        name = name, quantity = quantity, unit = unit,
        lastInDate = lastInDate?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() },
        updatedAt = updatedAt,
    )

/** サーバー在庫(WireStock)→ ドメイン在庫(localId を付与)。 */
fun WireStock.toDomain(localId: Long): StockItem =
    StockItem(
        id = localId, category = InventoryCategory.fromStored(category),
        key = StockText.key(name), name = name, quantity = quantity, unit = unit,
        lastInDate = lastInDate?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() },
        updatedAt = updatedAt,
    )

/**
 * Implements InventoryStore against the server client, using the local cache as the read side.
 * Timestamps come from clock and generated ids come from newId. Background refreshes run on scope,
 * so one failed launch does not cancel the others.
 */
class ServerInventoryStore(
    private val server: ServerClient,
    private val media: MediaClient?,
    internal val local: InventoryLocal,
    private val scanDir: () -> File? = { null },
    private val clock: () -> Long = { System.currentTimeMillis() },
    internal val newId: () -> String = { UUID.randomUUID().toString() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val autoSyncEnabled: Boolean = true,
) : InventoryStore {
    // Holds the clock value of the last automatic refresh, with 0 meaning none yet. forgetMemory
    // resets it so that the next observer refreshes at once.
    @Volatile
    private var lastAutoSync = 0L

    // Keeps sync runs serial, so pages from two runs cannot interleave. It is not reentrant, so
    // sync must not be called while it is held.
    private val syncMutex = Mutex()
    // Shared by saveAll and flushOutbox, so one outbox group is not sent by both at the same time.
    private val outboxMutex = Mutex()

    // Device scan path -> its triage id.
    private val scanIds = ConcurrentHashMap<String, String>()

    // Device scan path -> its photo id.
    internal val scanPhotos = ConcurrentHashMap<String, String>()
    // Holds photo ids whose upload is already done, so sendGroup skips them. rememberScan adds
    // entries, and sendGroup removes them once the group is sent.
    private val uploadedPhotos: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // Maps a category/name-key/unit key to the request id of a stock create, so that a retried
    // create reuses the same id.
    private val pendingStockIds = ConcurrentHashMap<String, String>()

    // Server id -> local row id, an in-memory lookup that needs no suspension.
    private val idMap = ConcurrentHashMap<String, Long>()

    // Keys are absolute paths, so that pendingRow and sendGroup find the entry however the same
    // file path was spelled. Passing a photoId also marks that photo as already uploaded.
    fun rememberScan(imagePath: String, scanId: String, photoId: String? = null) {
        val key = File(imagePath).absolutePath
        scanIds[key] = scanId
        if (photoId != null) {
            scanPhotos[key] = photoId
            uploadedPhotos += photoId
        }
    }

    // Reads only the in-memory map. It gives null until rememberIds or upsertRecord has seen the
    // server id, and again after forgetMemory.
    fun localIdOf(serverId: String): Long? = idMap[serverId]

    /** Seeds the in-memory server-id -> local-row-id map from [rows]. Does NOT touch the Dao. */
    internal fun rememberIds(rows: List<CachedRecord>) {
        // Existing entries are overwritten and nothing is removed, so ids of rows deleted locally
        // stay in the map.
        for (row in rows) idMap[row.serverId] = row.localId
    }

    fun observeUnsent(): Flow<Int> = local.observeUnsent()

    // Each new collection calls autoSync, which is throttled, so observing does not start a
    // refresh every time.
    override fun observeRecords(): Flow<List<InventoryRecord>> =
        ServerInventoryStoreObserveRecordsFlow(local.observeRecords(), this).onStart { autoSync() }

    // withPhoto may fetch the photo from the media client and save the new local path before the
    // row is mapped.
    override suspend fun getRecord(id: Long): InventoryRecord? =
        local.record(id)
            ?.withPhoto()
            ?.toDomain()

    // Repeated equal counts from the cache are dropped.
    override fun observeCount(): Flow<Int> = local.observeCount().distinctUntilChanged().onStart { autoSync() }

    // Unlike the other observers, this one does not start autoSync.
    override fun observeMonthTotals(month: YearMonth, zone: ZoneId): Flow<InventoryTotals> =
        ServerInventoryStoreObserveMonthTotalsFlow(local.observeRecords(), zone, month).distinctUntilChanged()

    override fun observeStock(): Flow<List<StockItem>> =
        ServerInventoryStoreObserveStockFlow(local.observeStock()).onStart { autoSync() }

    // A one-shot snapshot sorted by StockStats.sort. It does not trigger any sync.
    override suspend fun stock(): List<StockItem> =
        StockStats.sort(local.stock().map { it.toDomain() })

    // The outbox is flushed before the pull, so records committed by the flush arrive through the
    // same sync. Leftover scans are released last, once row states are current.
    override suspend fun refresh() {
        flushOutbox()
        sync()
        // Best-effort: a failed sweep doesn't fail the refresh.
        runCatching { releaseLeftoverScans() }
    }

    // Releases the scan files still left on the device for rows that are already synced with a
    // server photo. It never uploads anything.
    private suspend fun releaseLeftoverScans() {
        // Without a scan directory there is nothing to release.
        val dir = scanDir() ?: return
        // Only synced rows that have a server photo and whose local path still has scan files that
        // ServerScanCleanup would delete are selected.
        val atRisk = local.records()
            .filter { it.state == "synced" && it.photoId != null }
            .filter { ServerScanCleanup.filesToDelete(it.localImagePath, dir).isNotEmpty() }
            .map { it.serverId }
        if (atRisk.isEmpty()) return
        releaseScans(atRisk)
    }

    // Fire-and-forget refresh that is throttled by AUTO_SYNC_MILLIS. For example, a refresh at
    // 10_000 skips a call at 25_000 (15_000 < 30_000) and runs again at 40_000.
    private fun autoSync() {
        if (!autoSyncEnabled) return
        val now = clock()
        // 两次自动同步至少间隔 30 秒
        if (now - lastAutoSync < AUTO_SYNC_MILLIS) return
        // The timestamp is stored before launching, so observers that start within the window do
        // not launch duplicate refreshes.
        lastAutoSync = now
        // Failures are swallowed. The refresh runs on the store's scope, not in the caller's
        // coroutine.
        scope.launch { runCatching { refresh() } }
    }

    // ---- 服务端增量同步 ----

    /**
     * 拉 /sync 增量并应用到本地。
     * 内部用 syncMutex 串行,避免并发 sync 乱序。
     */
    suspend fun sync(): ServerResult<Unit> = syncMutex.withLock {
        // The owner check runs first, so a cache that belongs to another user is cleared before
        // any page is applied.
        ensureOwner()
        // Resumes from the stored "seq" meta value. A missing or non-numeric value gives 0, which
        // means a full pull.
        var since = local.meta("seq")?.toLongOrNull() ?: 0L
        // 跨页累计的 reset 标志:首次同步或本次 sync 中遇到过 reset 时为 true,
        // 从第二页起随请求一起带上
        var everReset = since == 0L
        // Only pages after the first send the reset flag. For example, a first sync from 0 sends
        // false on page 1 and true on page 2 onward.
        var paged = false
        // 安全上限:最多 200 页,防 more 一直为 true 时死循环
        var safetyCounter = 0
        val safetyMax = MAX_SYNC_PAGES
        // The loop makes at most MAX_SYNC_PAGES requests and returns Ok when it stops, even if the
        // server still reports more.
        while (safetyCounter++ < safetyMax) {
            val res = server.get<SyncResponse>(
                "/sync",
                SyncQuery.of(since, everReset && paged),
            )
            // An error ends the sync at once. Pages applied before it stay committed.
            val resp = when (res) {
                is ServerResult.Err -> return res
                is ServerResult.Ok -> res.value
            }
            // 每页在一个事务里应用到本地
            local.transaction { SyncPageBlock(resp, this)() }
            // 用本地全部记录刷新记住的 id
            rememberIds(local.records())
            // Once any page reports a reset, the flag stays set for the rest of this run.
            if (resp.reset) everReset = true
            // SyncQuery.goOn decides from more, reset, the new seq and the current since whether
            // another page is fetched.
            if (!SyncQuery.goOn(resp.more, resp.reset, resp.seq, since)) break
            // The next request starts from this page's seq.
            since = resp.seq
            paged = true
        }
        ServerResult.Ok(Unit)
    }

    // Without a signed-in user the cache is left untouched.
    private suspend fun ensureOwner() {
        val userId = server.user.value?.id ?: return
        takeOwnership(userId)
    }

    // 本地缓存属于别的用户时:清空本地数据和扫描文件,再记下当前用户
    private suspend fun takeOwnership(userId: String) {
        // Same owner means nothing to do. Image paths are collected before clear() removes the
        // rows that hold them, and the user is recorded only after the files are deleted.
        if (local.meta("user") == userId) return
        val scanPaths = local.records().mapNotNull { it.localImagePath }
        local.clear()
        deleteServerScanFiles(scanPaths)
        local.putMeta("user", userId)
    }

    /** id 为 0 表示新记录,走 saveAll;否则按编辑处理。 */
    override suspend fun save(record: InventoryRecord): Long =
        if (record.id != 0L) edit(record) else saveAll(listOf(record)).first()

    // An empty list returns at once, without an owner check or any local write.
    override suspend fun saveAll(records: List<InventoryRecord>): List<Long> {
        if (records.isEmpty()) return emptyList()
        ensureOwner()
        val now = clock()
        // Filled with the local id of each record, by input index, during the transaction below.
        val ids = LongArray(records.size)
        // Each index group from OutboxGroups.chunk gets its own fresh group id, and groups are
        // later sent in this planned order.
        val groups = OutboxGroups.chunk(records.map { it.imagePath })
        val planned = groups.map { indices -> newId() to indices }

        // Store every group's rows as `pending` in ONE local transaction so a crash
        // can't leave an unstamped group.
        local.transaction {
            SaveAllBlock(planned, records, ids, this, now, HashMap())()
        }

        // Keeps only the first refusal's error. Later refusals only add their indices.
        var deferred: ServerError? = null
        val refusedIndices = HashSet<Int>()
        // A Retry result leaves the group's rows pending for a later flushOutbox, and sending
        // moves on to the next group. Only a refusal removes rows.
        outboxMutex.withLock {
            val groupsIterator = planned.iterator()
            while (groupsIterator.hasNext()) {
                val (groupId, indices) = groupsIterator.next()
                val result = sendGroup(groupId)
                if (result is SendResult.Refused) {
                    // Discard THIS group's pending records; other groups have their
                    // own (different) group ids and are untouched.
                    local.transaction {
                        // Pending rows are re-read inside the transaction and matched by this
                        // group id alone.
                        local.recordsInState("pending")
                            .filter { entity -> entity.outboxGroup == groupId }
                            .forEach { entity -> local.deleteRecord(entity.localId) }
                    }
                    if (deferred == null) deferred = result.error
                    // These indices are left out of the kept list reported below.
                    refusedIndices.addAll(indices)
                }
            }
        }

        // Fail the save if any group was refused, reporting the first server error,
        // the indices of the records that were kept and their local ids.
        deferred?.let { err ->
            val kept = records.indices
                .filter { it !in refusedIndices }
            // For example, with records 0..2 in groups [0,1] and [2] where group [2] is refused,
            // kept is [0,1] with ids[0] and ids[1], and the error is the one from group [2].
            throw PartialSaveException(err, kept, kept.map { ids[it] })
        }

        // Reached when no group was refused, including when some groups are still pending after
        // Retry. The ids follow input order.
        return ids.toList()
    }

    /** Sends pending records group by group and returns how many records are still pending. */
    suspend fun flushOutbox(): Int {
        // A row without outboxGroup is keyed by its own serverId, so it forms a group of one.
        outboxMutex.withLock {
            val queued = local.recordsInState("pending")
            val byGroup = queued.groupBy { it.outboxGroup ?: it.serverId }
            // Groups are tried in the order of their first appearance among the pending rows.
            for (group in byGroup.keys) {
                // Retry stops the whole round, so later groups wait for the next flush. Refused
                // marks the group failed and the loop continues.
                when (val result = sendGroup(group)) {
                    SendResult.Sent -> Unit
                    is SendResult.Retry -> break
                    is SendResult.Refused -> {
                        // Mark every record still pending in the refused group as failed.
                        local.transaction {
                            // Pending rows are re-read inside the transaction, so only rows still
                            // pending when the transaction runs become "failed" with the server
                            // message.
                            local.recordsInState("pending")
                                .filter { (it.outboxGroup ?: it.serverId) == group }
                                .forEach {
                                    local.updateRecord(
                                        it.copy(state = "failed", failMessage = result.error.message),
                                    )
                                }
                        }
                    }
                }
            }
            // The count is taken after all attempts and includes groups skipped by Retry.
            return local.recordsInState("pending").size
        }
    }

    // -- sync engine -------------------------------------------------------

    /**
     * Deliver the pending records of [group]. Scan photos that are not yet
     * uploaded go first, then the whole group is written as one batch and
     * the committed records are stored in one local transaction.
     *
     * Returns [SendResult.Sent] when there is nothing pending for the group.
     */
    private suspend fun sendGroup(group: String): SendResult {
        // Pending rows are re-read here, so rows that were sent, deleted or marked failed since
        // the caller listed them are left out.
        val pending = local.recordsInState("pending")
            .filter { (it.outboxGroup ?: it.serverId) == group }
        if (pending.isEmpty()) return SendResult.Sent

        // Each photo is uploaded at most once per round; the first failed
        // upload decides the outcome of the whole group.
        val uploading = HashSet<String>()
        // Rows without a photo id or a local path upload nothing. A photo already uploaded or
        // already tried in this round is skipped.
        for (record in pending) {
            val photoId = record.photoId ?: continue
            val path = record.localImagePath ?: continue
            if (photoId in uploadedPhotos || !uploading.add(photoId)) continue
            // A null result (no media client or no file) is not an Err, so sending goes on.
            // toCreate then drops the photoId when the file is missing.
            val upload = uploadScan(photoId, File(path))
            // The first failed upload classifies the whole group, and no records are posted.
            if (upload is ServerResult.Err) return classify(upload.error)
        }

        // All pending rows of the group go in one POST, each carrying its pre-generated server id.
        val body = RecordsCreateBody(pending.map { it.toCreate() })
        val response = server.request(
            method = "POST",
            path = "/inventory/records",
            body = serverClientJson.encodeToString(RecordsCreateBody.serializer(), body),
        ) { raw -> serverClientJson.decodeFromString(RecordWriteResponse.serializer(), raw) }

        // On error nothing local changes, so the rows stay pending until the caller handles the
        // result.
        val written = when (response) {
            is ServerResult.Err -> return classify(response.error)
            is ServerResult.Ok -> response.value
        }

        // Store what the server committed, in one transaction.
        local.transaction { SendGroupBlock(response, this)() }

        // Forget the scan bookkeeping of the records that were sent.
        for (record in pending) {
            // Entries are removed by absolute path, matching how rememberScan stored them.
            record.localImagePath?.let {
                scanIds.remove(File(it).absolutePath)
                scanPhotos.remove(File(it).absolutePath)
            }
            // The photo leaves the uploaded set once its record is committed.
            record.photoId?.let { uploadedPhotos.remove(it) }
        }
        // Only the ids that the server reported as written are passed on for scan cleanup.
        releaseScans(written.records.map { it.id })
        return SendResult.Sent
    }

    /**
     * Upload a scan photograph, together with its cleaned copy when one is
     * ready. Returns null when there is no media client or the photo file
     * is not available.
     */
    private suspend fun uploadScan(photoId: String, original: File): ServerResult<*>? {
        // Returns null without a media client, so the group is posted without uploading.
        val transport = media ?: return null
        // The existence check runs on the IO dispatcher, and a missing original gives null.
        val able = withContext(Dispatchers.IO) { original.exists() }
        if (!able) return null
        // When cleanFileOf returns the original itself, there is no separate cleaned copy.
        val clean = ScanStorage.cleanFileOf(original)
        val redacted = clean.takeUnless { it == original }
        // Stays false when there is no distinct clean file or it does not exist yet. Only the
        // original is then uploaded.
        val cleanedReady = redacted?.let {
            withContext(Dispatchers.IO) { it.exists() }
        } ?: false
        // The content type comes from the original's extension, for example "scan.PNG" gives
        // image/png.
        return transport.upload(
            MediaSpec(photoId, "image", "inventory_scan", contentTypeOf(original)),
            original,
            redacted?.takeIf { cleanedReady },
        )
    }

    // For example, BAD_REQUEST gives Refused, CONFLICT with no reason gives Retry, CONFLICT with
    // any reason gives Refused, and a "media_quota" reason gives Refused whatever its code.
    private fun classify(error: ServerError): SendResult =
        if (isRetryable(error)) SendResult.Retry else SendResult.Refused(error)

    private suspend fun edit(record: InventoryRecord): Long {
        // A missing local row throws a NOT_FOUND error instead of returning.
        val row = local.record(record.id) ?: throw gone()
        // Synced rows are patched on the server at their cached version. Any other state is edited
        // only locally.
        if (row.state == "synced") {
            // Item lines are rebuilt with fresh ids from newId on every edit.
            val body = InventoryWireMapping.patchBody(
                version = row.version,
                date = record.date?.toString(),
                category = record.category.name,
                totalAmount = record.totalAmount,
                memo = record.memo,
                itemsText = record.itemsText,
                lines = InventoryWireMapping.linesOf(
                    record.category,
                    record.itemsText,
                    newId,
                ),
                edited = record.edited,
            )
            // Errors go through orThrowForEdit, which syncs first on a version conflict. On
            // success the returned records and stock are stored together.
            server
                .request<RecordWriteResponse>(
                    "PATCH",
                    "/inventory/records/${row.serverId}",
                    body = serverClientJson.encodeToString(JsonObject.serializer(), body),
                ) { serverClientJson.decodeFromString(RecordWriteResponse.serializer(), it) }
                .orThrowForEdit()
                .let { written ->
                    local.transaction {
                        // Merges each returned record into the cache by server id.
                        written.records.forEach { rec -> upsertRecord(rec) }
                        // Returned stock rows are mirrored too, including tombstones.
                        written.stock.forEach { stock -> applyStock(stock) }
                    }
                }
        } else {
            // Not yet uploaded: fold the edit into the pending row, keeping its ids, group and
            // outbox time, then flush the outbox.
            val replacement = pendingRow(
                record,
                row.photoId,
                row.localImagePath,
                row.outboxGroup ?: newId(),
                row.outboxAt,
            ).copy(
                localId = row.localId,
                serverId = row.serverId,
                createdAt = row.createdAt,
                scanId = row.scanId,
            )
            // pendingRow's state is pending, so a failed row edited here is queued again before
            // the flush.
            local.updateRecord(replacement)
            // The local id is returned even if this flush leaves the row pending.
            flushOutbox()
        }
        return row.localId
    }

    override suspend fun delete(record: InventoryRecord) {
        // Deleting a record that is not cached does nothing.
        val row = local.record(record.id) ?: return
        if (row.state == "synced") {
            // The cached version is sent, so the server can refuse a delete of a newer copy.
            val result = server.request<RecordWriteResponse>(
                "DELETE",
                "/inventory/records/${row.serverId}",
                query = mapOf("version" to row.version.toString()),
            ) { text ->
                // An empty reply carries no stock changes.
                if (text.isBlank()) {
                    // Default values, so there are no stock changes to apply.
                    RecordWriteResponse()
                } else {
                    serverClientJson.decodeFromString(RecordWriteResponse.serializer(), text)
                }
            }

            when {
                // A record already gone on the server is only dropped locally. Any other error is
                // thrown by orThrowForEdit, and the local row is kept.
                result is ServerResult.Err &&
                    result.error.code == ServerErrorCode.NOT_FOUND ->
                    local.deleteRecord(row.localId)
                else -> result.orThrowForEdit().let { changes ->
                    local.transaction {
                        // The row delete and the stock changes are committed together.
                        local.deleteRecord(row.localId)
                        changes.stock.forEach { applyStock(it) }
                    }
                }
            }
        } else {
            // The row is deleted before discardScan, so its own path no longer counts as in use
            // there.
            local.deleteRecord(row.localId)
            row.localImagePath?.let { discardScan(it) }
        }
    }

    // Deletes local inventory records which still match the server copy,
    // undoing them on the server where they were already synced.
    override suspend fun deleteUnchangedRecords(saved: List<InventoryRecord>): UndoOutcome {
        // Each saved record adds to exactly one counter unless an error is thrown. For example, 4
        // records where one is missing, one was edited and two are removed give (2, 1, 1).
        var deleted = 0
        var skipped = 0
        var missing = 0
        for (record in saved) {
            // Rows are looked up by local id. A row that is gone counts as missing.
            val row = local.record(record.id)
            if (row == null) {
                missing++
                continue
            }
            // A record changed since it was saved is left alone.
            if (!AddUndo.unchanged(record, row.toDomain())) {
                skipped++
                continue
            }
            // Unsynced rows are deleted only locally, with no server call and no scan cleanup.
            if (row.state != "synced") {
                local.deleteRecord(row.localId)
                deleted++
                continue
            }
            // The undo request carries the cached version.
            val body =
                serverClientJson.encodeToString(VersionBody.serializer(), VersionBody(row.version))
            when (
                val result =
                    server.request(
                        "POST",
                        "/inventory/records/${row.serverId}/undo",
                        body = body,
                    ) { serverClientJson.decodeFromString(RecordWriteResponse.serializer(), it) }
            ) {
                is ServerResult.Ok -> {
                    // On success the row delete and the returned stock changes are committed in
                    // one transaction.
                    local.transaction {
                        local.deleteRecord(row.localId)
                        result.value.stock.forEach { applyStock(it) }
                    }
                    deleted++
                }
                is ServerResult.Err ->
                    when {
                        // The server no longer has the record, so the local copy is dropped and
                        // counted as missing.
                        result.error.code == ServerErrorCode.NOT_FOUND -> {
                            local.deleteRecord(row.localId)
                            missing++
                        }
                        // Any other error is thrown, and records handled earlier in the loop keep
                        // their results.
                        result.error.reason == "bad_status" -> skipped++
                        else -> throw ServerStoreException(result.error)
                    }
            }
        }
        return UndoOutcome(deleted, skipped, missing)
    }

    // Creates or patches a stock row on the server and then reconciles the local copy.
    override suspend fun saveStockItem(item: StockItem): StockSaveResult {
        // Names that are empty after cleaning are rejected before any request.
        val name = ItemsText.cleanName(item.name)
        if (name.isEmpty()) return StockSaveResult.InvalidName
        // Non-finite quantities become 0, and negative ones are clamped. For example, -3.5 gives
        // 0.0, NaN gives 0.0 and 2.0 stays 2.0.
        val quantity = if (item.quantity.isFinite()) item.quantity.coerceAtLeast(0.0) else 0.0
        val unit = ItemsText.unitOrDefault(item.unit)
        // Id 0 means a new stock row. Any other id patches the cached row.
        if (item.id == 0L) {
            // The same request id is reused until the create succeeds or fails for good.
            val pendingKey = "${item.category.name}\u0000${StockText.key(name)}\u0000$unit"
            // The key joins category, name key and unit with NUL characters, so the parts cannot
            // run together.
            val requestId = pendingStockIds.getOrPut(pendingKey) { newId() }
            val result = server.request<StockWriteResponse>(
                "POST", "/stock",
                body = serverClientJson.encodeToString(
                    StockCreateBody.serializer(),
                    StockCreateBody(requestId, item.category.name, name, unit, quantity),
                ),
            ) { serverClientJson.decodeFromString(StockWriteResponse.serializer(), it) }
            // The request id is kept only after a retryable error, so a later attempt reuses it.
            if (result is ServerResult.Ok ||
                (result is ServerResult.Err && !isRetryable(result.error))
            ) pendingStockIds.remove(pendingKey)
            val created = result.orThrowForEdit()
            // The local id is 0 when the server answers with a tombstone. The row is then not
            // found and the wire item is used.
            val stockLocalId = applyStock(created.item)
            val merged = local.stockRow(stockLocalId)?.toDomain()
            val entity = merged ?: created.item.toDomain(stockLocalId)
            // created.merged chooses between Merged and Saved.
            return if (created.merged) StockSaveResult.Merged(entity) else StockSaveResult.Saved(entity)
        }
        // A stock row that is not cached gives NotFound without a request.
        val current = local.stockRow(item.id) ?: return StockSaveResult.NotFound
        // The patch carries the cached version together with the cleaned name, unit and clamped
        // quantity.
        val result = server.request<StockWriteResponse>(
            "PATCH", "/stock/${current.serverId}",
            body = serverClientJson.encodeToString(
                StockPatchBody.serializer(),
                StockPatchBody(current.version, name, item.category.name, unit, quantity),
            ),
        ) { serverClientJson.decodeFromString(StockWriteResponse.serializer(), it) }
        if (result is ServerResult.Err) {
            val error = result.error
            // The row is gone on the server, so the local copy is dropped too.
            if (error.code == ServerErrorCode.NOT_FOUND) {
                local.deleteStockByServerId(current.serverId)
                return StockSaveResult.NotFound
            }
            if (error.code == ServerErrorCode.CONFLICT && error.reason == "stock_row_exists") {
                // If the details cannot be decoded, there is no "other" row.
                val other = error.details?.let {
                    runCatching {
                        serverClientJson.decodeFromJsonElement(StockOtherDetails.serializer(), it).other
                    }.getOrNull()
                }
                // The cached copy of the other row is used first, then the server copy with local
                // id 0, and otherwise the submitted item with the cleaned name and unit.
                val duplicate = other?.let { local.stockByServerId(it.id)?.toDomain() ?: it.toDomain(0) }
                    ?: item.copy(name = name, unit = unit)
                return StockSaveResult.Duplicate(duplicate)
            }
        }
        // Any other error is thrown here, after a sync on a version conflict.
        val updated = result.orThrowForEdit()
        val localId = applyStock(updated.item)
        // Falls back to the wire item when the cached row cannot be read back.
        return StockSaveResult.Saved(local.stockRow(localId)?.toDomain() ?: updated.item.toDomain(localId))
    }

    override suspend fun deleteStockItem(id: Long): Boolean {
        // An unknown local id returns false without a request.
        val stockRow = local.stockRow(id) ?: return false
        // The cached version goes in the query string.
        val result = server.delete(
            "/stock/${stockRow.serverId}",
            mapOf("version" to stockRow.version.toString()),
        )
        // Already gone on the server: drop the local row but report that nothing was deleted.
        if (result is ServerResult.Err && result.error.code == ServerErrorCode.NOT_FOUND) {
            local.deleteStockByServerId(stockRow.serverId)
            return false
        }
        // Other errors throw and the local row stays.
        result.orThrowForEdit()
        local.deleteStockByServerId(stockRow.serverId)
        return true
    }

    override suspend fun discardScan(imagePath: String) {
        // A blank path is ignored.
        if (imagePath.isBlank()) return
        val keep = local.records().mapNotNull { it.localImagePath }
        // The file is kept while any cached record refers to it, compared as a raw string or as an
        // absolute path.
        if (keep.any { it == imagePath || File(it).absolutePath == File(imagePath).absolutePath }) return
        // Deletes the original and its clean copy on the IO dispatcher. A failed file delete is
        // ignored.
        withContext(Dispatchers.IO) {
            val file = File(imagePath)
            file.delete()
            ScanStorage.cleanFileOf(file).delete()
        }
    }

    override suspend fun cleanupOrphanScans() {
        // Runs only when the scan directory is in server mode.
        val dir = scanDir()?.takeIf { ScanStorage.isServerModeDir(it) } ?: return
        // Both the originals and the clean copies of referenced scans count as in use.
        val inUse = local.records()
            .mapNotNull { it.localImagePath }
            .flatMap { listOf(File(it).absolutePath, ScanStorage.cleanFileOf(File(it)).absolutePath) }
            .toSet()
        // For example, a clock of 100_000_000 gives a cutoff of 13_600_000, and only files last
        // modified before that are removed.
        val oneDayAgo = clock() - ORPHAN_AGE_MILLIS
        withContext(Dispatchers.IO) {
            // Only direct children are listed, so files in subdirectories are not touched. A null
            // listing deletes nothing.
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.absolutePath !in inUse && file.lastModified() < oneDayAgo) {
                    file.delete()
                }
            }
        }
    }

    /** Clears the local rows, the in-memory state and all stored scans. */
    suspend fun clearLocal() {
        // Rows are cleared first, then the memory state, then every file in the server-mode scan
        // directory.
        local.clear()
        forgetMemory()
        // An empty keep set means no file is kept.
        deleteServerScans(emptySet())
    }

    /**
     * 登出时清掉本地数据，但保留未同步的记录行：
     * - synced 的记录行 → 删；其余记录行留着；
     * - 库存目录 → 全删；
     * - `seq` → 归零；
     * - 若已无记录行，清空本地库；否则把保留行的主人记为 userId（由 keptFor 读回）。
     * 随后清内存状态，并删掉不再被保留行引用的扫描文件。
     */
    suspend fun onSignedOut(userId: String) {
        // The transaction returns the rows that survive, which are used for the file cleanup
        // below.
        val kept = local.transaction {
            // Only "synced" rows are deleted. Pending and failed rows stay.
            val synced = local.records().filter { it.state == "synced" }
            synced.forEach { local.deleteRecord(it.localId) }
            local.deleteAllStock()
            // The next sync starts from 0, a full pull.
            local.putMeta("seq", "0")
            val remaining = local.records()
            // Storing the user lets takeOwnership at sign-in keep these rows for the same user and
            // clear them for anyone else.
            if (remaining.isEmpty()) local.clear() else local.putMeta("user", userId)
            remaining
        }
        // The in-memory state is cleared after the commit.
        forgetMemory()
        // Scan files referenced by the kept rows, and their clean copies, are spared.
        deleteServerScans(kept.mapNotNull { it.localImagePath }.toSet())
    }

    /** 登录时接管本地保留的数据。 */
    suspend fun onSignedIn(userId: String) {
        // For the user stored at sign-out the kept rows are adopted as they are. For anyone else
        // the cache and its scans are cleared.
        takeOwnership(userId)
    }

    /** 本地保留行的主人（登出时记下的 userId）。 */
    suspend fun keptFor(): String? = local.meta("user")

    // Resetting lastAutoSync lets the next observer refresh immediately.
    private fun forgetMemory() {
        scanIds.clear(); scanPhotos.clear()
        uploadedPhotos.clear()
        pendingStockIds.clear()
        idMap.clear()
        lastAutoSync = 0L
    }

    /**
     * 服务器模式下删掉给定路径的扫描文件及其 clean 副本。范围锁 isServerModeDir，只动扫描目录下的文件。
     */
    private suspend fun deleteServerScanFiles(ids: List<String>) {
        // Does nothing without a scan directory or outside server mode.
        val dir = scanDir() ?: return
        if (!ScanStorage.isServerModeDir(dir)) return
        // The trailing separator keeps a sibling such as /a/scans2/x.jpg from matching the root
        // /a/scans.
        val scansRoot = dir.absolutePath + File.separator
        withContext(Dispatchers.IO) {
            ids.forEach { id ->
                val original = File(id)
                // Paths outside the scan directory are skipped.
                if (original.absolutePath.startsWith(scansRoot)) {
                    original.delete(); ScanStorage.cleanFileOf(original).delete()
                }
            }
        }
    }

    /**
     * 删掉扫描目录里不再被保留行引用的文件；原图与其 clean 副本都算引用。
     */
    private suspend fun deleteServerScans(keepIds: Set<String>) {
        // Does nothing without a scan directory or outside server mode.
        val dir = scanDir() ?: return
        if (!ScanStorage.isServerModeDir(dir)) return
        // Each kept path also keeps its clean copy.
        val kept = keepIds.flatMap { listOf(File(it).absolutePath, ScanStorage.cleanFileOf(File(it)).absolutePath) }.toSet()
        // Walks the directory recursively, so files in subdirectories are deleted too.
        withContext(Dispatchers.IO) {
            dir.walkTopDown()
                .filter { it.isFile && it.absolutePath !in kept }
                .forEach { it.delete() }
        }
    }

    /** 把一条服务器记录 upsert 进本地缓存，返回本地 id。 */
    internal suspend fun upsertRecord(c: WireRecord): Long {
        // Matches rows by server id, not by local id.
        val cached = local.recordByServerId(c.id)
        val row = c.toCached()
        // A new row is inserted and its local id is recorded in idMap.
        return if (cached == null) local.insertRecord(row).also { idMap[c.id] = it }
        else {
            // 照片 id 被服务器更换 → 弃掉本地图片路径
            val photoChanged = c.photoId != cached.photoId && c.photoId != null
            // The local image path is dropped only when the server sends a different, non-null
            // photo id. A null photo id from the server keeps the local path.
            val localImagePath = if (photoChanged) null else cached.localImagePath
            // rawAiJson：服务器值优先，为空时沿用本地
            val rawAi = c.rawAiJson ?: cached.rawAiJson
            // The local id is kept. The AI model is chosen by AiRead.keptModel from the server
            // value, the cached value and the server's aiRead flag.
            val mergedRecord = row.copy(
                localId = cached.localId, localImagePath = localImagePath,
                aiModel = AiRead.keptModel(c.aiModel, cached.aiModel, c.aiRead),
                rawAiJson = rawAi)
            // Replaces the cached row with the merged copy.
            local.updateRecord(mergedRecord)
            cached.localId
        }
    }

    /** 镜像一条库存条目：tombstone → 删本地缓存并返回 0；否则 upsert。 */
    internal suspend fun applyStock(s: WireStock): Long {
        // A tombstone removes the cached row and returns 0, which is not a real local id.
        if (s.deleted) { local.deleteStockByServerId(s.id); return 0L }
        val row = CachedStock(
            serverId = s.id, category = s.category, nameKey = StockText.key(s.name),
            name = s.name, quantity = s.quantity, unit = s.unit, lastInDate = s.lastInDate,
            updatedAt = s.updatedAt, version = s.version, seq = s.seq)
        // An unknown server id is inserted and the new local id is returned.
        val cached = local.stockByServerId(s.id) ?: return local.insertStock(row)
        // A known row is overwritten in place and keeps its local id.
        local.updateStock(row.copy(localId = cached.localId)); return cached.localId
    }

    /**
     * Cache a record's full photo into its local ref. When the local image is
     * already present the record is returned as is; otherwise the cached
     * original replaces the ref. If the original can't be obtained the record
     * is returned unchanged.
     */
    private suspend fun CachedRecord.withPhoto(): CachedRecord {
        // A record without a server photo is returned as it is.
        val id = photoId ?: return this
        // The photo counts as present only when the path exists and is a regular file.
        val present = localImagePath?.let { path -> isPhotoPresent(path) } == true
        if (present) return this
        // If the photo cannot be fetched, the row is returned unchanged and nothing is written.
        val cached = cachedPhoto(id) ?: return this
        // The fetched path is saved in the cache, so later reads skip the fetch.
        return copy(localImagePath = cached).also { local.updateRecord(it) }
    }

    /**
     * Original plus clean variant into the media store.
     * Returns the local original's path (the visible ref), or null when
     * not even the original is obtainable.
     */
    private suspend fun cachedPhoto(photoId: String): String? {
        // A missing media client, or a failed fetch of the original, gives null.
        val m = media ?: return null
        val original = (m.file(photoId, "original") as? ServerResult.Ok)?.value ?: return null
        // A failed fetch of the clean variant is ignored.
        val clean = (m.file(photoId, "clean") as? ServerResult.Ok)?.value
        // copyCleanFile runs on the IO dispatcher, and only when the clean variant was obtained.
        if (clean != null) withContext(Dispatchers.IO) { copyCleanFile(original, clean) }
        return original.absolutePath
    }

    /**
     * After-delivery cleanup for a batch of freshly pushed rows. A synced
     * capture's scan files are deleted and its record's local image ref is
     * swapped to the cached full photo (null when caching failed). Images still
     * referenced by unsynced records are kept. A no-op when there is no scan
     * directory.
     */
    private suspend fun releaseScans(
        serverIds: Collection<String>,
    ) {
        // Does nothing when there is no scan directory.
        val dir = scanDir() ?: return
        // Absolute image paths of records that are not yet synced.
        val unsyncedPaths = local.records()
            .filter { it.state != "synced" }
            .mapNotNull { row -> row.localImagePath?.let { File(it).absolutePath } }
            .toSet()
        // Duplicate server ids are handled once.
        for (serverId in serverIds.distinct()) {
            // A row is skipped when it is unknown, has no photo or path, is not synced, shares its
            // image with an unsynced row, or has no scan files to delete.
            val row = local.recordByServerId(serverId) ?: continue
            val photoId = row.photoId ?: continue
            val liveRef = row.localImagePath ?: continue
            if (row.state != "synced") continue
            if (File(liveRef).absolutePath in unsyncedPaths) continue
            if (ServerScanCleanup.filesToDelete(liveRef, dir).isEmpty()) continue // no scans to delete
            // A failed photo fetch gives a null ref. The scans are still deleted and the record's
            // image ref is set to null.
            val ref = runCatching { cachedPhoto(photoId) }.getOrNull()
            // Deletes this row's scan files, as listed for the directory, on the IO dispatcher.
            withContext(Dispatchers.IO) { ReleaseScansBlock(liveRef, dir)() }
            // Swap the ref on the freshly read row.
            local.recordByServerId(serverId)?.let { local.updateRecord(it.copy(localImagePath = ref)) }
        }
    }

    /**
     * 서버에 보내기 전의 pending 행을 만든다. 서버 id 는 여기서 새로 만든다.
     */
    internal fun pendingRow(
        record: InventoryRecord,
        photoId: String?,
        path: String?,
        groupId: String,
        now: Long,
    ): CachedRecord {
        // The lines get fresh ids from newId.
        val lines = InventoryWireMapping.linesOf(record.category, record.itemsText, newId)
        // Each call creates a new server id. Creation and update times of 0 or less fall back to
        // now, the scan id is looked up by absolute path, and raw AI JSON longer than
        // MAX_RAW_AI_JSON characters is dropped.
        return CachedRecord(
            serverId = newId(),
            date = record.date?.toString(),
            category = record.category.name,
            totalAmount = record.totalAmount,
            memo = record.memo,
            itemsText = record.itemsText,
            linesJson = serverClientJson.encodeToString(ListSerializer(WireLine.serializer()), lines),
            photoId = photoId,
            regionsJson = InventoryWireMapping.regionsToWire(record.regions)?.toString(),
            aiModel = record.aiModel,
            edited = record.edited,
            createdAt = record.createdAt.takeIf { it > 0 } ?: now,
            updatedAt = record.updatedAt.takeIf { it > 0 } ?: now,
            createdByName = server.user.value?.name,
            version = 0,
            seq = 0,
            state = CacheState.PENDING,
            localImagePath = path,
            scanId = path?.let { scanIds[File(it).absolutePath] },
            outboxGroup = groupId,
            outboxAt = now,
            rawAiJson = record.rawAiJson?.takeIf { it.length <= MAX_RAW_AI_JSON },
        )
    }

    // linesJson that cannot be decoded is sent as an empty line list.
    private fun CachedRecord.toCreate(): WireRecordCreate = WireRecordCreate(
        id = serverId,
        date = date,
        category = category,
        totalAmount = totalAmount,
        memo = memo,
        itemsText = itemsText,
        lines = runCatching { serverClientJson.decodeFromString(ListSerializer(WireLine.serializer()), linesJson) }
            .getOrDefault(emptyList()),
        // 사진은 photoId 가 있고 로컬 파일이 아직 있을 때에만 첨부한다.
        photoId = photoId?.takeIf { localImagePath != null && File(localImagePath).isFile },
        regions = regionsJson?.let { runCatching { serverClientJson.parseToJsonElement(it) as? JsonObject }.getOrNull() },
        aiModel = aiModel,
        rawAiJson = rawAiJson,
        edited = edited,
        scanId = scanId,
    )

    /**
     * 서버 레코드를 동기화된 캐시 행으로 옮긴다.
     */
    private fun WireRecord.toCached(): CachedRecord = CachedRecord(
        serverId = id,
        date = date,
        category = category,
        totalAmount = totalAmount,
        memo = memo,
        itemsText = itemsText,
        linesJson = serverClientJson.encodeToString(ListSerializer(WireLine.serializer()), lines),
        photoId = photoId,
        regionsJson = regions?.toString(),
        aiModel = AiRead.keptModel(aiModel, null, aiRead),
        edited = edited,
        createdAt = createdAt,
        updatedAt = updatedAt,
        createdByName = createdByName,
        version = version,
        seq = seq,
        state = CacheState.SYNCED,
        rawAiJson = rawAiJson,
    )

    /**
     * 성공이면 값을 돌려주고, 실패면 오류를 던진다. 버전 충돌이면 먼저 동기화를 시도하고,
     * 네트워크 오류는 안내 문구로 바꾼다.
     */
    private suspend fun <T> ServerResult<T>.orThrowForEdit(): T = when (this) {
        is ServerResult.Ok -> value
        is ServerResult.Err -> {
            // A version conflict triggers a sync, so the cache holds the newer version before the
            // caller retries. A failed sync is ignored.
            if (error.isVersionConflict) {
                runCatching { sync() }
            }
            // NETWORK errors get a fixed user message. Other errors are thrown as they are.
            throw ServerStoreException(
                if (error.code == ServerErrorCode.NETWORK) {
                    error.copy(message = "인터넷이 연결되면 고칠 수 있어요.")
                } else {
                    error
                },
            )
        }
    }

    // Used when the cached row for an edit no longer exists.
    private fun gone(): ServerStoreException =
        ServerStoreException(ServerError(ServerErrorCode.NOT_FOUND, "이미 지워진 기록이에요."))

    /** 한 번의 전송이 어떻게 끝났는지. */
    private sealed interface SendResult {
        // The server rejected the group for good. Its pending rows are deleted or marked failed by
        // the caller.
        data class Refused(val error: ServerError) : SendResult
        // A temporary failure, so the rows stay pending.
        data object Retry : SendResult
        // The group was written, or nothing was pending for it.
        data object Sent : SendResult
    }

    companion object {
        /**
         * Minimum gap in milliseconds between automatic refreshes.
         */
        const val AUTO_SYNC_MILLIS = 30_000L
        const val OFFLINE_EDIT = "인터넷이 연결되면 고칠 수 있어요."
        /**
         * Minimum age in milliseconds of an orphan scan before cleanupOrphanScans removes it.
         */
        const val ORPHAN_AGE_MILLIS = 86_400_000L

        const val META_SEQ = "seq"
        const val META_USER = "user"

        const val REASON_BAD_STATUS = "bad_status"
        const val REASON_ID_REUSED = "id_reused"
        const val REASON_STOCK_ROW_EXISTS = "stock_row_exists"

        /**
         * Upper bound on pages fetched in one sync run.
         */
        const val MAX_SYNC_PAGES = 200
        const val SYNC_LIMIT = 500
        /**
         * Longest raw AI JSON, in characters, that pendingRow keeps.
         */
        const val MAX_RAW_AI_JSON = 60_000

        // 다시 보내도 될 만한 오류인지 가른다.
        fun isRetryable(error: ServerError): Boolean = when (error.reason) {
            "media_quota" -> false
            else -> isRetryableByCode(error)
        }

        /**
         * BAD_REQUEST, FORBIDDEN and NOT_FOUND are final. CONFLICT is retried only when it has no
         * reason, and every other code is retried.
         */
        private fun isRetryableByCode(error: ServerError): Boolean = when (error.code) {
            ServerErrorCode.BAD_REQUEST, ServerErrorCode.FORBIDDEN, ServerErrorCode.NOT_FOUND,
            -> false
            ServerErrorCode.CONFLICT -> error.reason == null
            else -> true
        }

        /** 로컬 파일의 MIME 타입 — 확장자로 고른다. */
        fun contentTypeOf(file: File): String = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
    }
}
