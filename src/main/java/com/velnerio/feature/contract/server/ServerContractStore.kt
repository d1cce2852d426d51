package com.velnerio.feature.contract.server

import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractStore
import java.io.File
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * server-backed [ContractStore]. local [Long] ids ↔ server uuids via [idsByUuid].
 * reads: [load] fills [entries].
 */
class ServerContractStore(
    private val server: ServerClient,
    private val media: MediaClient?,
    private val scanDir: () -> File? = { defaultScanDir() },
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
    }

    /** Time of the last listing load. */
    @Volatile private var lastLoad: Long = 0L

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
            .onStart { autoLoad(); scope.launch { loadObserved(id) } }

    override suspend fun getAll(): List<ContractRecord> {
        // Loads only while nothing has ever been listed. Later calls return the held list even if
        // it is stale, and refresh forces a reload.
        if (entries.value == null) load()
        return entries.value.orEmpty().map { it.toRecord() }
    }

    override suspend fun get(id: Long): ContractRecord? {
        // Same rule as getAll: a load happens only when entries is still null.
        if (entries.value == null) load()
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
}
