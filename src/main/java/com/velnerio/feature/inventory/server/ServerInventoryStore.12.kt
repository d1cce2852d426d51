package com.velnerio.feature.inventory.server

import com.velnerio.core.scan.ServerScanCleanup
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.inventory.data.InventoryStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Server-backed [InventoryStore].
 */
class ServerInventoryStore(
    private val client: InventoryClient,
    override val local: InventoryLocal,
    private val media: MediaClient? = null,
    /**
     * Returns the app-private scan directory, or null when there is none.
     */
    private val scanDir: () -> File?,
) : InventoryStore {

    /**
     * Cache a record's full photo into its local ref. When the local image is
     * already present the record is returned as is; otherwise the cached
     * original replaces the ref. If the original can't be obtained the record
     * is returned unchanged.
     */
    private suspend fun CachedRecord.withPhoto(): CachedRecord {
        val id = photoId ?: return this
        // A null path counts as not present.
        val present = localImagePath?.let { path -> withContext(Dispatchers.IO) { presentLocally(path) } } == true
        if (present) return this
        val cached = cachedPhoto(id) ?: return this
        // Persist the new ref so later reads skip the download.
        return copy(localImagePath = cached).also { local.updateRecord(it) }
    }

    /**
     * Original plus clean variant into the media store.
     * Returns the local original's path (the visible ref), or null when
     * not even the original is obtainable.
     */
    private suspend fun cachedPhoto(photoId: String): String? {
        val m = media ?: return null
        // Without the original nothing is cached, even if a clean variant exists.
        val original = (m.file(photoId, "original") as? ServerResult.Ok)?.value ?: return null
        val clean = (m.file(photoId, "clean") as? ServerResult.Ok)?.value
        // A failed clean replacement is ignored, so the original path is still returned.
        if (clean != null) withContext(Dispatchers.IO) { runCatching { replaceWith(source = clean, cacheFile = original) } }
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
        val dir = scanDir() ?: return
        // Absolute image paths of records that are not yet synced.
        val unsyncedPaths = local.records()
            .filter { it.state != "synced" }
            .mapNotNull { row -> row.localImagePath?.let { File(it).absolutePath } }
            .toSet()
        // Duplicate server ids would otherwise fetch and delete twice.
        for (serverId in serverIds.distinct()) {
            val row = local.recordByServerId(serverId) ?: continue
            val photoId = row.photoId ?: continue
            val liveRef = row.localImagePath ?: continue
            if (row.state != "synced") continue
            // An image path shared with an unsynced record must survive until that record syncs.
            if (File(liveRef).absolutePath in unsyncedPaths) continue
            // Checked before caching so rows without scan files never hit the media client.
            if (ServerScanCleanup.filesToDelete(liveRef, dir).isEmpty()) continue // no scans to delete
            // Any failure while caching yields a null ref, yet the scan files are still deleted
            // and the record's ref is cleared.
            val ref = runCatching { cachedPhoto(photoId) }.getOrNull()
            withContext(Dispatchers.IO) { deleteScanFiles(liveRef, dir) }
            // Swap the ref on the freshly read row.
            local.recordByServerId(serverId)?.let { local.updateRecord(it.copy(localImagePath = ref)) }
        }
    }
}
