package com.velnerio.feature.inventory.server

import com.velnerio.core.scan.ServerScanCleanup
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerClient
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryTotals
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockStats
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
import kotlinx.coroutines.sync.Mutex

class ServerInventoryStore(
    private val server: ServerClient,
    private val media: MediaClient?,
    private val local: InventoryLocal,
    private val scanDir: () -> File? = { null },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val autoSyncEnabled: Boolean = true,
) : InventoryStore {

    @Volatile
    private var lastAutoSync = 0L

    private val syncMutex = Mutex()
    private val outboxMutex = Mutex()

    // Device scan path -> its triage id.
    private val scanIds = ConcurrentHashMap<String, String>()

    // Device scan path -> its photo id.
    private val scanPhotos = ConcurrentHashMap<String, String>()
    private val uploadedPhotos: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val pendingStockIds = ConcurrentHashMap<String, String>()

    // Server id -> local row id, an in-memory lookup that needs no suspension.
    private val idMap = ConcurrentHashMap<String, Long>()

    fun rememberScan(imagePath: String, scanId: String, photoId: String? = null) {
        // Keys are absolute paths, so a relative and an absolute path to the same file share one
        // entry.
        val key = File(imagePath).absolutePath
        scanIds[key] = scanId
        // A photo id also marks that photo as uploaded; without one, only the triage id is kept.
        if (photoId != null) {
            scanPhotos[key] = photoId
            uploadedPhotos += photoId
        }
    }

    // Null for a server id never seeded or remembered.
    fun localIdOf(serverId: String): Long? = idMap[serverId]

    /** Seeds the in-memory server-id -> local-row-id map from [rows]. Does NOT touch the Dao. */
    internal fun rememberIds(rows: List<CachedRecord>) {
        // If rows repeat a server id, the last row's local id wins.
        for (row in rows) idMap[row.serverId] = row.localId
    }

    fun observeUnsent(): Flow<Int> = local.observeUnsent()

    override fun observeRecords(): Flow<List<InventoryRecord>> =
        local.observeRecords().mappedRecordsFlow(this).onStart { autoSync() }

    override suspend fun getRecord(id: Long): InventoryRecord? =
        local.record(id)
            ?.let { withPhoto(it) }
            ?.toDomain()

    // Repeated equal counts are dropped before collectors see them.
    override fun observeCount(): Flow<Int> = local.observeCount().distinctUntilChanged().onStart { autoSync() }

    override fun observeMonthTotals(month: YearMonth, zone: ZoneId): Flow<InventoryTotals> =
        local.observeRecords().mappedTotalsFlow(zone, month).distinctUntilChanged()

    override fun observeStock(): Flow<List<StockItem>> =
        local.observeStock().mappedStockFlow().onStart { autoSync() }

    override suspend fun stock(): List<StockItem> =
        StockStats.sort(local.stock().map { it.toDomain() })

    override suspend fun refresh() {
        // Queued edits go out before the pull starts.
        flushOutbox()
        sync()
        // Best-effort: a failed sweep doesn't fail the refresh.
        runCatching { releaseLeftoverScans() }
    }

    // Releases the scan files still left on the device for rows that are already synced with a
    // server photo. It never uploads anything.
    private suspend fun releaseLeftoverScans() {
        // With no scan directory there is nothing to release.
        val dir = scanDir() ?: return
        // Only synced rows with a server photo whose scan files are still in the scan directory
        // qualify.
        val atRisk = local.records()
            .filter { it.state == "synced" && it.photoId != null }
            .filter { ServerScanCleanup.filesToDelete(it.localImagePath, dir).isNotEmpty() }
            .map { it.serverId }
        // An empty list returns early, so releaseScans is never called with no ids.
        if (atRisk.isEmpty()) return
        releaseScans(atRisk)
    }

    companion object {
        /**
         * 30,000 ms is 30 seconds.
         */
        const val AUTO_SYNC_MILLIS = 30_000L
        const val OFFLINE_EDIT = "인터넷이 연결되면 고칠 수 있어요."
        /**
         * 86,400,000 ms is 24 hours.
         */
        const val ORPHAN_AGE_MILLIS = 86_400_000L

        const val META_SEQ = "seq"
        const val META_USER = "user"

        const val REASON_BAD_STATUS = "bad_status"
        const val REASON_ID_REUSED = "id_reused"
        const val REASON_STOCK_ROW_EXISTS = "stock_row_exists"

        const val MAX_SYNC_PAGES = 200
        const val SYNC_LIMIT = 500
        const val MAX_RAW_AI_JSON = 60_000
    }
}
