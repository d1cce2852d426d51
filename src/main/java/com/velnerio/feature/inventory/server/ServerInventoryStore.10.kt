package com.velnerio.feature.inventory.server

import com.velnerio.core.common.ScanStorage
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.delete
import com.velnerio.feature.inventory.data.InventoryStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServerInventoryStore(
    private val server: ServerClient,
    private val local: InventoryLocal,
    private val scanDir: () -> File?,
    private val clock: () -> Long,
) : InventoryStore {

    override suspend fun deleteStockItem(id: Long): Boolean {
        // An unknown id sends nothing and reports false.
        val stockRow = local.stockRow(id) ?: return false
        val result = server.delete(
            "/stock/${stockRow.serverId}",
            mapOf("version" to stockRow.version.toString()),
        )
        // Already gone on the server: drop the local row but report that nothing was deleted.
        if (result is ServerResult.Err && result.error.code == ServerErrorCode.NOT_FOUND) {
            local.deleteStockByServerId(stockRow.serverId)
            return false
        }
        // Any other error throws here, before the local row is removed, so the row stays.
        result.orThrowForEdit()
        local.deleteStockByServerId(stockRow.serverId)
        return true
    }

    override suspend fun discardScan(imagePath: String?) {
        if (imagePath.isNullOrBlank()) return
        val keep = local.records().mapNotNull { it.localImagePath }
        // Matching raw or absolute paths keeps a still-referenced image even when its path is
        // written differently.
        if (keep.any { it == imagePath || File(it).absolutePath == File(imagePath).absolutePath }) return
        withContext(Dispatchers.IO) {
            val file = File(imagePath)
            file.delete()
            ScanStorage.cleanFileOf(file).delete()
        }
    }

    override suspend fun cleanupOrphanScans() {
        // Without a server-mode scan directory nothing is swept.
        val dir = scanDir()?.takeIf { ScanStorage.isServerModeDir(it) } ?: return
        val inUse = local.records()
            .mapNotNull { it.localImagePath }
            .flatMap { listOf(File(it).absolutePath, ScanStorage.cleanFileOf(File(it)).absolutePath) }
            .toSet()
        // The cutoff is 86,400,000 ms before now, so unreferenced files changed within the last
        // day are kept.
        val oneDayAgo = clock() - 24L * 60 * 60 * 1000
        withContext(Dispatchers.IO) {
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.absolutePath !in inUse && file.lastModified() < oneDayAgo) {
                    file.delete()
                }
            }
        }
    }

    /** Clears the local rows, the in-memory state and all stored scans. */
    suspend fun clearLocal() {
        local.clear()
        forgetMemory()
        deleteServerScans(keep = emptySet())
    }
}
