package com.velnerio.feature.contract.server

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
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractStore
import com.velnerio.feature.contract.data.ContractSyncState
import java.io.File
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** How long a guarded local write or delete stays in force, in milliseconds. */
private const val GUARD_WINDOW_MS = 120_000L

/**
 * Contract store backed by the server. Recent local writes and deletes and the offline queue are
 * layered over each fetch so local changes survive a lagging server.
 */

/**
 * server-backed [ContractStore]. local [Long] ids ↔ server uuids via [idsByUuid].
 * reads: [load] fills [entries].
 */
class ServerContractStore(
    private val server: ServerClient,
    private val media: MediaClient?,
    private val scanDir: () -> File? = { null },
    private val clock: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val autoLoadEnabled: Boolean = true,
    private val outbox: ContractOutbox = InMemoryContractOutbox(),
) : ContractStore {
    companion object {
        const val MAX_PAGES = 100
        const val OFFLINE_EDIT = "인터넷이 연결되면 고칠 수 있어요."
        const val OFFLINE_LIST = "인터넷이 연결되면 보여요"
        /**
         * 86400000 ms is 24 hours. RECENT_WRITE_MILLIS is 2 minutes and RELOAD_MILLIS is 30
         * seconds.
         */
        const val ORPHAN_AGE_MILLIS = 86400000L
        const val PAGE = 500
        const val RECENT_WRITE_MILLIS = 120000L
        const val RELOAD_MILLIS = 30000L

    /** 확장자 → MIME. 그 외 확장자는 image/jpeg. */
    fun contentTypeOf(file: File): String =
      when (file.extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
      }

    /** 생성 본문 — id, 공통 필드, 선택 필드, scanId. */
    fun createBody(wire: WireContract, scanId: String?): JsonObject = buildJsonObject {
      put("id", wire.id)
      fields(wire)
      wire.photoId?.let { put("photoId", it) }
      wire.aiModel?.let { put("aiModel", it) }
      wire.rawAiJson?.let { put("rawAiJson", it) }
      if (scanId != null) put("scanId", scanId)
    }

    /** 수정 본문 — version 과 공통 필드. */
    fun patchBody(version: Long, record: ContractRecord): JsonObject = buildJsonObject {
      put("version", version)
      // fields() never writes id or scanId, so the empty id and null passed here never reach the
      // body.
      fields(record.toWire("", null))
    }

    private fun JsonObjectBuilder.fields(wire: WireContract) {
      put("name", wire.name)
      put("phone", wire.phone)
      putJsonArray("joinRoutes") { wire.joinRoutes.forEach { add(JsonPrimitive(it)) } }
      // Null optional values are written as explicit JSON null, so the key is always present,
      // unlike the create-only fields, which are left out when null.
      put("joinRouteOther", wire.joinRouteOther?.let { JsonPrimitive(it) } ?: JsonNull)
      putJsonArray("paymentMethods") { wire.paymentMethods.forEach { add(JsonPrimitive(it)) } }
      putJsonObject("paymentAmounts") { wire.paymentAmounts.forEach { (k, v) -> put(k, v) } }
      put("notes", wire.notes)
      put("amount", wire.amount?.let { JsonPrimitive(it) } ?: JsonNull)
      put("contractDate", wire.contractDate?.let { JsonPrimitive(it) } ?: JsonNull)
      put("edited", wire.edited)
      // Always sent as an empty array.
      putJsonArray("needsCheck") {}
    }
    }

    /** Time of the last listing load. */
    @Volatile private var lastLoad: Long = 0L

    /** Whether a listing load has finished since the last reset. */
    @Volatile private var listed = false

    private val nextId = AtomicLong(1L)
    private val idsByUuid = ConcurrentHashMap<String, Long>()
    private val entries = MutableStateFlow<List<Entry>?>(null)
    private val loadMutex = Mutex()
    private val outboxMutex = Mutex()

    @Volatile private var outboxLoadedFor: String? = null

    private val writeMutex = Mutex()

    /** Recently written contracts with the time of the write. */
    private val recentWrites = ConcurrentHashMap<String, Pair<WireContract, Long>>()

    /** Recent deletes with the time of the delete. */
    private val recentDeletes = ConcurrentHashMap<String, Long>()

    /** Last listing error, if any. */
    private val _loadError = MutableStateFlow<ServerError?>(null)
    val loadError: StateFlow<ServerError?> = _loadError.asStateFlow()

    // Any error, whatever its kind, becomes the same fixed OFFLINE_LIST text, and a null error
    // clears it to null.
    override fun observeLoadError(): Flow<String?> = _loadError.map { error -> error?.let { OFFLINE_LIST } }

    /** Server scan uuid by absolute image path. */
    private val scanIds = ConcurrentHashMap<String, String>()

    /** Server photo uuid by absolute image path. */
    private val scanPhotos = ConcurrentHashMap<String, String>()

    private val cleanupStarted = AtomicBoolean(false)

    /** Remembers the server scan uuid (and photo uuid, if given) for an image path. */
    fun rememberScan(imagePath: String, scanId: String, photoId: String? = null) {
        // Keyed by absolute path so relative and absolute forms of one file share an entry.
        val abs = File(imagePath).absolutePath
        scanIds[abs] = scanId
        // A null photoId leaves any earlier photo uuid for this path in place.
        photoId?.let { scanPhotos[abs] = it }
    }

    /** local [Long] id for a server [uuid], null if unknown. */
    fun localIdOf(uuid: String): Long? = idsByUuid[uuid]

    /** local id of the newest contract for this member, null if none. */
    fun memberAnchorOf(memberId: String): Long? {
        // An unloaded list counts as empty, which gives null. On equal createdAt values,
        // maxByOrNull keeps the first match.
        val all = (entries.value ?: emptyList()).filter { it.wire.memberId == memberId }
        return all.maxByOrNull { it.wire.createdAt }?.localId
    }

    /** How many local contract saves haven't reached the cloud yet. */
    fun observeUnsent(): Flow<Int> =
        entries.map { list -> list.orEmpty().count { it.pending } }
            .onStart { ensureOutbox() }

    override fun observeAll(): Flow<List<ContractRecord>> =
        entries.filterNotNull().map { list -> list.map { it.toRecord() } }
            .distinctUntilChanged()
            .onStart {
                ensureOutbox()
                autoLoad()
            }

    override fun observe(id: Long): Flow<ContractRecord?> =
        entries.filterNotNull().map { list -> list.find { it.localId == id }?.toRecord() }
            .distinctUntilChanged()
            .onStart { autoLoad(); scope.launch { completeOneQuietly(id) } }

    override suspend fun getAll(): List<ContractRecord> {
        // Loads only while nothing has ever been listed. Later calls return the held list even if
        // it is stale, and refresh forces a reload.
        if (!listed) load()
        return entries.value.orEmpty().map { it.toRecord() }
    }

    override suspend fun get(id: Long): ContractRecord? {
        // Same rule as getAll: a load happens only while nothing has been listed.
        if (!listed) load()
        return entries.value.orEmpty().find { it.localId == id }?.toRecord()
    }

    // Never loads, so this is empty before the first load. If two entries share an originPath,
    // toMap keeps the later one.
    override suspend fun savedImageIds(): Map<String, Long> =
        entries.value.orEmpty().mapNotNull { e -> e.originPath?.let { it to e.localId } }.toMap()

    override suspend fun refresh() {
        // Pending saves are sent before reloading, so the new listing can include them.
        flushPending()
        load()
    }
    /**
     * Launches a refresh when there is no data yet or the last load is at least
     * 30 seconds old. Failures are ignored.
     */
    private fun autoLoad() {
        if (!autoLoadEnabled) return
        val now = clock()
        if (entries.value != null && now - lastLoad < RELOAD_MILLIS) return
        // Stamped before launching, so calls within the next 30 seconds launch nothing even if
        // this refresh fails.
        lastLoad = now
        scope.launch { runCatching { refresh() } }
    }

    /**
     * Fold the signed-in user's offline queue into the live list, once per user.
     * Keyed by account so a switch reloads.
     */
    private suspend fun ensureOutbox() {
        val uid = server.user.value?.id ?: return
        if (outboxLoadedFor == uid) return
        outboxMutex.withLock {
            // Checked again under the lock because another caller may have finished the merge
            // while this one waited.
            if (outboxLoadedFor == uid) return
            // A failing outbox read counts as an empty queue, and the user is still marked merged
            // below.
            val queued = runCatching { outbox.all() }.getOrDefault(emptyList())
                .filter { it.userId == uid }
            val current = entries.value.orEmpty()
            val known = current.map { it.wire.id }.toSet()
            val pending = queued
                .filter { it.wire.id !in known }
                .map { pending ->
                    Entry(
                        localId = idFor(pending.wire.id),
                        wire = pending.wire,
                        localImagePath = pending.localImagePath,
                        pending = true,
                        scanId = pending.scanId,
                        photoUploaded = pending.photoUploaded,
                        failMessage = pending.failMessage,
                    )
                }
            // Queued rows go ahead of the current list. With nothing queued the list stays as it
            // was, which may still be null.
            if (pending.isNotEmpty()) entries.value = pending + current
            outboxLoadedFor = uid
        }
    }

    /**
     * Loads run one at a time. The outbox lock is taken inside this one, always in that order.
     */
    suspend fun load(): ServerResult<Unit> = loadMutex.withLock {
        // Merge the offline queue first so queued contracts show up.
        ensureOutbox()
        // Page through until `next` runs out, at most 100 pages.
        val all = ArrayList<WireContract>()
        var cursor: String? = null
        var pages = 0
        do {
            pages++
            val res = server.request(
                method = "GET",
                path = "/contracts",
                query = mapOf("limit" to PAGE.toString(), "cursor" to cursor),
                decode = { serverClientJson.decodeFromString<ContractPage>(it) },
            )
            val page = when (res) {
                is ServerResult.Err -> {
                    _loadError.value = res.error
                    // Only settle an empty list on the first load. When data is already
                    // on screen a failed refetch has to leave it put.
                    if (entries.value == null) entries.value = emptyList()
                    listed = true
                    return@withLock res
                }
                is ServerResult.Ok -> res.value
            }
            all.addAll(page.items)
            // A blank cursor ends paging just like a missing one.
            cursor = page.next?.ifBlank { null }
        } while (cursor != null && pages < MAX_PAGES)
        _loadError.value = null
        lastLoad = clock()
        // Apply recent local writes and deletes the server may not reflect yet.
        val fetched = ContractLoadMerge.merge(all, recentWrites.values.map { it.first }, recentDeletes.keys)
        // Pruning runs after the merge, so an entry past its window still applies to this load.
        forgetOldWrites()
        entries.update { latest ->
            val current = latest.orEmpty()
            val existing = current.associateBy { it.wire.id }
            // Keep queued rows the server does not return yet.
            val keep = current.filter { it.pending && fetched.none { p -> p.id == it.wire.id } }
            keep + fetched.map { c ->
                val prior = existing[c.id]
                // Keep the AI model and the raw AI output when the server row lacks them.
                val recovered = c.copy(
                    aiModel = AiRead.keptModel(c.aiModel, prior?.wire?.aiModel),
                    rawAiJson = c.rawAiJson ?: prior?.wire?.rawAiJson,
                )
                Entry(
                    idFor(c.id), recovered,
                    localImagePath = prior?.localImagePath.takeIf { prior?.wire?.photoId == c.photoId },
                    pending = false,
                    originPath = prior?.originPath,
                )
            }
        }
        listed = true
        ServerResult.Ok(Unit)
    }

    /** Drop guarded writes and deletes past their window. */
    private fun forgetOldWrites() {
        // With the clock at 1,000,000, anything stamped before 880,000 is dropped.
        val cutoff = clock() - GUARD_WINDOW_MS
        recentWrites.entries.removeIf { (_, v) -> v.second < cutoff }
        recentDeletes.entries.removeIf { (_, stamp) -> stamp < cutoff }
    }

    suspend fun completeOne(id: Long) {
        // An unknown id or a null list makes this a no-op.
        val entry = entries.value.orEmpty().firstOrNull { it.localId == id } ?: return
        // Pending entries are skipped.
        if (entry.pending) return
        // The detail is fetched only when the AI result is absent; a failed request keeps the
        // entry as it was.
        val loaded = if (entry.wire.rawAiJson == null) {
            val fresh = server.request(
                "GET", "/contracts/${entry.wire.id}",
                decode = { serverClientJson.decodeFromString<ContractEnvelope>(it).contract },
            )
            if (fresh is ServerResult.Ok) entry.copy(
                wire = fresh.value.copy(
                    // AiRead decides which model line survives the refresh.
                    aiModel = AiRead.keptModel(fresh.value.aiModel, entry.wire.aiModel),
                ),
            ) else entry
        } else entry
        val photo = loaded.wire.photoId
        // A local image that is still on disk makes the server photo unnecessary.
        val present = loaded.localImagePath?.let { path ->
            withContext(Dispatchers.IO) { File(path).exists() }
        } ?: false
        // The cached photo is used only when a server photo exists and no local image is on disk.
        val picked = if (photo != null && !present) {
            cachedPhoto(photo)?.let { loaded.copy(localImagePath = it) } ?: loaded
        } else loaded
        // Writes back only when the refresh or photo lookup changed the entry, so an unchanged
        // entry causes no update.
        if (picked != entry) replace(picked)
    }

    /**
     * Fetches the photo's original file and, when the server has a clean variant,
     * copies it over the original. Returns the original's path, or null when there
     * is no media client or the original could not be fetched.
     */
    private suspend fun cachedPhoto(photoId: String): String? {
        val client = media ?: return null
        // Without the original there is nothing to return; a missing clean variant or a failed
        // copy is ignored and the original path is still returned.
        val file = (client.file(photoId, "original") as? ServerResult.Ok)?.value ?: return null
        (client.file(photoId, "clean") as? ServerResult.Ok)?.value?.let { clean ->
            withContext(Dispatchers.IO) { runCatching { clean.copyTo(file, overwrite = true) } }
        }
        return file.absolutePath
    }

    override suspend fun insert(record: ContractRecord): Long {
        val userId = server.user.value?.id
        ensureOutbox()
        // This clock reading only stamps createdAt and updatedAt; the returned id comes from
        // idFor(uuid).
        val now = clock()
        val uuid = newId()

        // Reuse the photo id already begun for this file, else mint a new one,
        // so the record carries a client-owned scanId.
        val sourcePath = record.imagePath?.takeIf { it.isNotBlank() }
        // Keying both maps by absolute path makes relative and absolute spellings of one file
        // match.
        val absolute = sourcePath?.let { File(it).absolutePath }
        val existingPhotoId = absolute?.let { scanPhotos[it] }
        val scanId = when {
            sourcePath == null -> null
            existingPhotoId != null -> existingPhotoId
            else -> newId()
        }
        val wire = record.toWire(id = uuid, photoId = scanId).copy(
            createdAt = now,
            updatedAt = now,
            createdByName = server.user.value?.name,
            version = 0L,
        )
        val entry = Entry(
            localId = idFor(uuid),
            wire = wire,
            localImagePath = sourcePath,
            pending = true,
            scanId = absolute?.let { scanIds[it] },
            photoUploaded = existingPhotoId != null,
        )
        writeMutex.withLock {
            // Newest first; this read-modify-write sits under the mutex so concurrent inserts
            // don't drop each other.
            entries.value = listOf(entry) + entries.value.orEmpty()
            if (userId != null) {
                // Outbox failures are swallowed so the send still runs; with no signed-in user
                // nothing is queued.
                runCatching { outbox.put(entry.toOutbox(userId)) }
            }
            // Only a refusal undoes the insert: the entry leaves the list and the outbox, then the
            // error is thrown. Other results keep it pending and return its id.
            when (val result = send(entry)) {
                is SendResult.Refused -> {
                    remove(entry.localId)
                    runCatching { outbox.remove(uuid) }
                    throw ServerStoreException(result.error)
                }
                else -> Unit
            }
        }
        return entry.localId
    }

    // Отправляет на сервер ожидающие записи без ошибки в обратном порядке; при Retry проход
    // прекращается, отклонённая запись помечается ошибкой и кладётся в outbox.
    // Возвращает число записей, которые всё ещё ожидают отправки.
    suspend fun flushPending(): Int {
        ensureOutbox()
        writeMutex.withLock {
            val pending = (entries.value ?: emptyList())
                .filter { it.pending && it.failMessage == null }
                .reversed()
            for (entry in pending) {
                when (val r = send(entry)) {
                    SendResult.Sent -> Unit
                    // Ends the whole pass, so this entry and all later ones stay pending for the
                    // next flush.
                    SendResult.Retry -> break
                    is SendResult.Refused -> {
                        val failed = entry.copy(failMessage = r.error.message)
                        replace(failed)
                        // Without a signed-in user, the refused entry stays marked failed in the
                        // list but never reaches the outbox.
                        val userId = server.user.value?.id ?: continue
                        // Ошибка записи в outbox не прерывает проход.
                        runCatching { outbox.put(failed.toOutbox(userId)) }
                    }
                }
            }
            // Counts every pending entry, including ones just marked failed, because the copy
            // keeps their pending flag.
            return (entries.value ?: emptyList()).count { it.pending }
        }
    }

    private suspend fun send(entry: Entry): SendResult {
        var photoId = entry.wire.photoId
        val localImagePath = entry.localImagePath
        // A missing local file skips the upload, so the contract is created without its photo.
        val sendable = localImagePath != null && withContext(Dispatchers.IO) { File(localImagePath).exists() }
        var sent = photoId != null && entry.photoUploaded
        if (photoId != null && localImagePath != null && media != null) {
            if (sendable && !entry.photoUploaded) {
                val file = File(localImagePath)
                val clean = ScanStorage.cleanFileOf(file)
                // The cleaned copy is only uploaded alongside when it is a distinct file that exists.
                val cleanWrote = if (clean != file) withContext(Dispatchers.IO) { clean.exists() } else false
                val cleanFile = if (cleanWrote) clean else null
                val spec = MediaSpec(photoId, "image", "contract_scan", contentTypeOf(file))
                when (val upload = media.upload(spec, file, cleanFile)) {
                    is ServerResult.Err -> return classify(upload.error)
                    is ServerResult.Ok -> sent = true
                }
            }
        }
        // The photo id is kept only once the upload is confirmed, now or on an earlier attempt;
        // otherwise it goes out as null so the contract never points at a photo the server lacks.
        val wire = entry.wire.copy(photoId = if (sent) photoId else null)
        val scanId = entry.scanId ?: localImagePath?.let { scanIds[File(it).absolutePath] }
        when (val created = server.request(method = "POST", path = "/contracts", body = createBody(wire, scanId).toString(), decode = { text: String ->
            serverClientJson.decodeFromString(ContractEnvelope.serializer(), text).contract
        })) {
            is ServerResult.Err -> return classify(created.error)
            is ServerResult.Ok -> {
                if (localImagePath != null) {
                    scanIds.remove(File(localImagePath).absolutePath)
                    scanPhotos.remove(File(localImagePath).absolutePath)
                }
                // The contract already exists on the server, so a failure to clear the outbox is
                // ignored.
                runCatching { outbox.remove(entry.wire.id) }
                val echoed = created.value
                val fresh = echoed.copy(aiModel = AiRead.keptModel(echoed.aiModel, entry.wire.aiModel))
                // The timestamp is taken after the server replied.
                recentWrites[fresh.id] = fresh to clock()
                val settled = entry.copy(wire = fresh, pending = false, scanId = null)
                val photo = echoed.photoId
                val path = localImagePath
                // A contract with no photo, or with an image that is not a server scan, keeps its
                // local file.
                if (path == null || photo == null || !isServerScan(path)) {
                    replace(settled)
                    return SendResult.Sent
                }
                // The server now holds the photo: swap the local scan for the cached copy.
                val cached = runCatching { cachedPhoto(photo) }.getOrNull()
                // The scan is deleted even when caching failed, leaving cachedPhotoId null.
                deleteScan(path)
                replace(settled.copy(localImagePath = cached))
                return SendResult.Sent
            }
        }
    }

    private fun classify(error: ServerError): SendResult {
        // A media quota error is refused whatever its code, so a full quota is never retried.
        if (error.reason == "media_quota") return SendResult.Refused(error)
        return classifyByCode(error)
    }

    private fun classifyByCode(error: ServerError): SendResult {
        return when (error.code) {
            ServerErrorCode.BAD_REQUEST, ServerErrorCode.FORBIDDEN, ServerErrorCode.NOT_FOUND -> SendResult.Refused(error)
            // A conflict with no reason is retried; a conflict that carries a reason is refused.
            ServerErrorCode.CONFLICT -> if (error.reason == null) SendResult.Retry else SendResult.Refused(error)
            else -> SendResult.Retry
        }
    }
    // region 写（直打服务器；pending 项走 outbox）

    /**
     * 原位改 —— 非 pending 合同直打 PATCH（带当前 version）。
     *
     * **pending（离线建）合同**：尚无服务器 id，改动原位刷进本地项（version 置 0、刷新 updatedAt），
     * 有登录用户时同时更新 outbox 快照，最后 flushPending。
     */
    override suspend fun update(record: ContractRecord) {
        // Editing an item that has no local entry throws, whereas delete just returns.
        val current = entries.value.orEmpty().find { it.localId == record.id } ?: throw gone()
        if (current.pending) {
            // A pending record keeps its local wire id and photoId. Version 0 is used because the
            // server has not assigned one yet.
            val updated = record.toWire(current.wire.id, current.wire.photoId).copy(
                createdAt = current.wire.createdAt,
                updatedAt = clock(),
                version = 0L,
            )
            val upserted = current.copy(wire = updated, failMessage = null)
            replace(upserted)
            // 补快照进 outbox；无登录用户则跳过，失败不回滚本地改动
            server.user.value?.id?.let { userId -> runCatching { outbox.put(upserted.toOutbox(userId)) } }
            flushPending()
            return
        }
        val body = patchBody(current.wire.version, record)
        val resp = orThrowForEdit(
            server.request(
                method = "PATCH",
                path = "/contracts/${current.wire.id}",
                body = body.toString(),
                decode = { raw ->
                    serverClientJson.decodeFromString(ContractEnvelope.serializer(), raw).contract
                },
            )
        )
        // 服务器未回传 rawAiJson 时沿用已知 wire 的值
        val withKnownRaw = resp.copy(
            aiModel = AiRead.keptModel(resp.aiModel, current.wire.aiModel),
            rawAiJson = resp.rawAiJson ?: current.wire.rawAiJson,
        )
        // The write is stamped with the current clock so it can be aged later.
        recentWrites[withKnownRaw.id] = withKnownRaw to clock()
        replace(current.copy(wire = withKnownRaw))
    }

    /**
     * 删除 —— 直打 DELETE，query 带 version。
     * 若服务器已无此 id（404）→ 当作已删：移除本地项，不抛。
     */
    override suspend fun delete(record: ContractRecord) {
        val current = entries.value.orEmpty().find { it.localId == record.id } ?: return
        if (current.pending) {
            // 离线建、从未上传：移除本地项 + 清 outbox 项（失败忽略）+ 删本地截图。
            remove(current.localId)
            runCatching { outbox.remove(current.wire.id) }
            current.localImagePath?.let { deleteScan(it) }
            return
        }
        val resp = server.delete(
            path = "/contracts/${current.wire.id}",
            query = mapOf("version" to current.wire.version.toString()),
        )
        // A 404 is checked before orThrowForEdit so that it removes the local item instead of
        // throwing.
        if (resp is ServerResult.Err && resp.error.code == ServerErrorCode.NOT_FOUND) {
            // 服务器已无此合同：删除幂等，已无即期望终态，静默移除本地项。
            recentWrites.remove(current.wire.id)
            recentDeletes[current.wire.id] = clock()
            remove(current.localId)
            return
        }
        orThrowForEdit(resp)
        // A deleted id drops its recent-write entry and is recorded with its deletion time
        // instead.
        recentWrites.remove(current.wire.id)
        recentDeletes[current.wire.id] = clock()
        remove(current.localId)
    }

    // endregion

    // region 清孤儿截图

    /**
     * 只跑一次：删除截图目录里既不被本地项也不被 outbox 引用（含各自的 cleaned 文件）、
     * 且早于一天前的文件。
     */
    override suspend fun cleanupOrphanScansOnce() {
        // Only the first call runs. Later calls return here even when the first one stopped early
        // because the directory was null or not a server-mode directory.
        if (!cleanupStarted.compareAndSet(false, true)) return
        val dir = scanDir() ?: return
        // 只清服务器模式目录
        if (!ScanStorage.isServerModeDir(dir)) return
        ensureOutbox()
        val referenced = entries.value.orEmpty().mapNotNull { it.localImagePath }
        // If reading the outbox fails, it counts as having no referenced files.
        val pendingFiles = runCatching { outbox.all() }.getOrDefault(emptyList())
            .mapNotNull { it.localImagePath }
        val referencedPaths = (referenced + pendingFiles)
            .flatMap { path ->
                val original = File(path).absolutePath
                // Both the original path and its cleaned companion count as referenced, so neither
                // file of a kept pair is deleted.
                val cleaned = ScanStorage.cleanFileOf(File(path)).absolutePath
                listOf(original, cleaned)
            }.toSet()
        // Files modified before now minus 86,400,000 ms (24 hours) are eligible. For example, at
        // clock 100,000,000 the cutoff is 13,600,000.
        val expireAt = clock() - ORPHAN_AGE_MILLIS
        // 磁盘 IO 放到 IO 线程
        withContext(Dispatchers.IO) {
            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is deleted.
            dir.listFiles()?.forEach { f ->
                if (f.absolutePath !in referencedPaths && f.lastModified() < expireAt) f.delete()
            }
        }
    }

    // endregion

    override suspend fun keepScans(paths: Collection<String>) {
        val now = clock()
        withContext(Dispatchers.IO) {
            // Refreshes each scan and its clean copy (KeepScans.kt).
            com.velnerio.feature.contract.server.keepScans(paths, now)
        }
    }

    /** Полный сброс состояния (выход, смена режима, явный рефреш после конфликта). */
    fun clear() {
        entries.value = null
        listed = false
        // nextId is not reset, so ids handed out after a reset never repeat earlier ones.
        idsByUuid.clear()
        scanIds.clear()
        scanPhotos.clear()
        recentWrites.clear()
        recentDeletes.clear()
        _loadError.value = null
        lastLoad = 0L
        // Очередь привязана к учётке: следующий вход загрузит её заново.
        outboxLoadedFor = null
    }

    /** Сброс состояния, очереди и всех серверных сканов. Ошибка очистки очереди игнорируется. */
    suspend fun clearAll() {
        clear()
        // Failure is swallowed so the scan files are still removed.
        runCatching { outbox.clear() }
        // An empty keep set removes every file in the server scan folder.
        deleteServerScans(emptySet())
    }

    /** Выход: сканы, ещё ждущие загрузки в очереди, сохраняются, остальные серверные удаляются. */
    suspend fun onSignedOut(userId: String) {
        clear()
        // If the queue can't be read, it counts as empty, so all server scans get deleted.
        val pending = runCatching { outbox.all() }.getOrDefault(emptyList())
        deleteServerScans(pending.mapNotNull { it.localImagePath }.toSet())
    }

    /** Вход: записи очереди чужих учёток удаляются вместе с их серверными сканами. */
    suspend fun onSignedIn(userId: String) {
        // A first sign-in (nothing loaded yet) or the same account keeps the state; only a switch
        // to another account resets it.
        if (outboxLoadedFor != null && outboxLoadedFor != userId) {
            clear()
        }
        val pending = runCatching { outbox.all() }.getOrDefault(emptyList())
        val foreign = pending.filter { it.userId != userId }
        for (contract in foreign) {
            runCatching { outbox.remove(contract.wire.id) }
            contract.localImagePath
                ?.takeIf { isServerScan(it) }
                ?.let { deleteScan(it) }
        }
    }

    /** Удаляет файлы серверной папки сканов, кроме [keep] (и их «чистых» копий). */
    private suspend fun deleteServerScans(keep: Set<String>) {
        // Only the server-mode folder is cleaned; any other folder or a null folder leaves the
        // files untouched.
        val dir = scanDir()?.takeIf { ScanStorage.isServerModeDir(it) } ?: return
        // Each kept scan also protects its clean copy, so a queued upload keeps both files.
        val keepPaths = keep.flatMap {
            listOf(File(it).absolutePath, ScanStorage.cleanFileOf(File(it)).absolutePath)
        }.toSet()
        withContext(Dispatchers.IO) {
            dir.listFiles()?.forEach { file ->
                if (file.absolutePath !in keepPaths) file.delete()
            }
        }
    }

    /** Лежит ли файл прямо в серверной папке сканов. */
    private fun isServerScan(path: String): Boolean {
        val dir = scanDir()?.takeIf { ScanStorage.isServerModeDir(it) } ?: return false
        // Only direct children count; files in subfolders are not server scans.
        return File(path).absoluteFile.parentFile?.absolutePath == dir.absolutePath
    }

    /**
     * The same uuid keeps one id until clear; concurrent first calls may use up extra numbers,
     * leaving gaps.
     */
    private fun idFor(uuid: String): Long =
        idsByUuid.getOrPut(uuid) { nextId.getAndIncrement() }

    private fun replace(entry: Entry) {
        // An entry whose localId isn't in the list is not added.
        entries.value = (entries.value ?: emptyList()).map {
            if (it.localId == entry.localId) entry else it
        }
    }

    private fun remove(localId: Long) {
        entries.value = (entries.value ?: emptyList()).filter { it.localId != localId }
    }


  // originPath defaults to localImagePath when not given.
  internal data class Entry(
      val localId: Long,
      val wire: WireContract,
      val localImagePath: String? = null,
      val pending: Boolean = false,
      /** 대기열 복원용: 원본 경로 + 서버 scanId + 사진 전송 여부. */
      val originPath: String? = localImagePath,
      val scanId: String? = null,
      val photoUploaded: Boolean = false,
      val failMessage: String? = null,
  )

  /** 스캔 파일 삭제 — clean 사본도 함께. [ServerScanCleanup] 유틸 경유. */
  private suspend fun deleteScan(path: String): Serializable =
    withContext(Dispatchers.IO) {
      val dir = scanDir()
      /**
       * Returns early when the cleanup helper finds files to delete. The direct deletes below run
       * only when it finds none.
       */
      if (ServerScanCleanup.filesToDelete(path, dir).isNotEmpty()) return@withContext ServerScanCleanup.delete(path, dir)
      // 정리 대상이 없으면 파일과 그 clean 사본을 직접 삭제.
      runCatching { File(path).delete() }
      runCatching {
        // takeIf skips the delete when the clean copy's path equals the original, which was
        // already deleted above.
        ScanStorage.cleanFileOf(File(path)).takeIf { it.path != path }?.delete()
      }
    }

  /** 수정 응답 공통 처리 — 버전 충돌이면 최신을 재조회한 뒤 던진다. */
  private suspend fun <T> orThrowForEdit(result: ServerResult<T>): T =
    when (result) {
      is ServerResult.Ok -> result.value
      is ServerResult.Err -> {
        // The reload runs inside runCatching, so a failed reload never replaces the
        // version-conflict error thrown next.
        if (result.error.isVersionConflict) runCatching { load() }
        throw ServerStoreException(
          when (result.error.code) {
            // Only edit failures swap a network error's message. Every other code is rethrown
            // unchanged.
            ServerErrorCode.NETWORK ->
              result.error.copy(message = "인터넷이 연결되면 고칠 수 있어요.")
            else -> result.error
          },
        )
      }
    }

  private fun gone(): ServerStoreException = ServerStoreException(ServerError(ServerErrorCode.NOT_FOUND, "이미 지워진 계약서예요."))

  private fun Entry.toRecord(): ContractRecord {
    // 대기 중이 아니면 null, 실패 메시지가 있으면 FAILED, 그 외에는 SENDING.
    val syncState = when {
      // Not pending means no sync state, even if failMessage is set.
      !pending -> null
      failMessage != null -> ContractSyncState.FAILED
      else -> ContractSyncState.SENDING
    }
    // Replaces whatever syncState the mapping produced.
    return ContractWireMapping.toRecord(localId, wire, localImagePath).copy(syncState = syncState)
  }

  private fun Entry.toOutbox(userId: String): OutboxContract = OutboxContract(
    userId = userId,
    wire = wire,
    localImagePath = localImagePath,
    scanId = scanId,
    photoUploaded = photoUploaded,
    failMessage = failMessage,
  )

  /** 재전송 1건의 결과. */
  private sealed interface SendResult {
    data object Sent : SendResult
    data class Refused(val error: ServerError) : SendResult
    data object Retry : SendResult
  }

  // Extension matching ignores case, so "PNG" gives image/png. A missing extension gives
  // image/jpeg.
}

/** `ContractRecord` → `WireContract`. */
fun ContractRecord.toWire(id: String, photoId: String?): WireContract = WireContract(
    id = id,
    name = name,
    phone = phone,
    joinRoutes = joinRoutes.sortedBy { it.ordinal }.map { it.name },
    joinRouteOther = joinRouteOther?.takeIf { it.isNotBlank() },
    paymentMethods = paymentMethods.sortedBy { it.ordinal }.map { it.name },
    paymentAmounts = paymentAmounts
        .filter { (method, amount) -> method in paymentMethods && amount > 0L }
        .toSortedMap { a, b -> a.ordinal.compareTo(b.ordinal) }
        .mapKeys { it.key.name },
    notes = notes.take(2000),
    amount = amount?.coerceAtLeast(0L),
    contractDate = contractDate?.toString(),
    photoId = photoId,
    aiModel = aiModel,
    edited = edited,
    // raw_ai_json 이 60000자를 넘으면 보내지 않는다.
    rawAiJson = rawAiJson?.takeIf { it.length <= 60000 },
    createdAt = createdAt,
    updatedAt = updatedAt,
)
