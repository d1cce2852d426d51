package com.velnerio.feature.contract.server

import com.velnerio.core.scan.AiRead
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.contract.data.ContractStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

/** How long a guarded local write or delete stays in force, in milliseconds. */
private const val GUARD_WINDOW_MS = 120_000L

/**
 * Contract store backed by the server. Recent local writes and deletes and the offline queue are
 * layered over each fetch so local changes survive a lagging server.
 */
class ServerContractStore(
    private val server: ServerClient,
    private val clock: () -> Long,
    private val scope: CoroutineScope,
    private val autoLoadEnabled: Boolean,
    private val outbox: ContractOutbox,
) : ContractStore {

    private val entries = MutableStateFlow<List<Entry>?>(null)
    private val _loadError = MutableStateFlow<ServerError?>(null)

    /**
     * Local writes with the time they were made. Each load merges them in until they
     * pass the guard window.
     */
    private val recentWrites = ConcurrentHashMap<String, Pair<WireContract, Long>>()

    /**
     * Local deletes with the time they were made. Each load drops these rows until they
     * pass the guard window.
     */
    private val recentDeletes = ConcurrentHashMap<String, Long>()

    private val loadMutex = Mutex()

    /** The user whose offline queue has been merged for this session. */
    @Volatile private var outboxLoadedFor: String? = null

    /** Serialises merges so two reads do not both see the rows as new. */
    private val outboxMutex = Mutex()

    @Volatile private var lastLoad: Long = 0L

    /**
     * Launches a refresh when there is no data yet or the last load is at least
     * 30 seconds old. Failures are ignored.
     */
    private fun autoLoad() {
        if (!autoLoadEnabled) return
        val now = clock()
        if (entries.value != null && now - lastLoad < 30_000) return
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
                        id = idFor(pending.wire.id),
                        wire = pending.wire,
                        localImagePath = pending.localImagePath,
                        pending = true,
                        outboxScanId = pending.scanId,
                        photoPending = pending.photoUploaded,
                        failed = pending.failMessage,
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
    override suspend fun load(): ServerResult<Unit> = loadMutex.withLock {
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
                query = mapOf("limit" to "500", "cursor" to cursor),
                decode = { serverClientJson.decodeFromString<ContractPage>(it) },
            )
            val page = when (res) {
                is ServerResult.Err -> {
                    _loadError.value = res.error
                    // Only settle an empty list on the first load. When data is already
                    // on screen a failed refetch has to leave it put.
                    if (entries.value == null) entries.value = emptyList()
                    return@withLock res
                }
                is ServerResult.Ok -> res.value
            }
            all.addAll(page.items)
            // A blank cursor ends paging just like a missing one.
            cursor = page.next?.ifBlank { null }
        } while (cursor != null && pages < 100)
        _loadError.value = null
        lastLoad = clock()
        // Apply recent local writes and deletes the server may not reflect yet.
        val fetched = ContractLoadMerge.merge(all, recentWrites.values.map { it.first }, recentDeletes.keys)
        // Pruning runs after the merge, so an entry past its window still applies to this load.
        forgetOldWrites()
        val current = entries.value.orEmpty()
        val existing = current.associateBy { it.wire.id }
        // Keep queued rows the server does not return yet.
        val keep = current.filter { it.pending && fetched.none { p -> p.id == it.wire.id } }
        entries.value = keep + fetched.map { c ->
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
        ServerResult.Ok(Unit)
    }

    /** Drop guarded writes and deletes past their window. */
    private fun forgetOldWrites() {
        // With the clock at 1,000,000, anything stamped before 880,000 is dropped.
        val cutoff = clock() - GUARD_WINDOW_MS
        recentWrites.entries.removeIf { (_, v) -> v.second < cutoff }
        recentDeletes.entries.removeIf { (_, stamp) -> stamp < cutoff }
    }

}
