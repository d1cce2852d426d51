package com.velnerio.feature.inventory.server

import com.velnerio.core.common.ScanStorage
import com.velnerio.core.scan.AiRead
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.model.StockText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * 服务器模式的库存仓库：`InventoryStore` 的实现，本地缓存镜像服务器下发的记录与库存。
 */
class ServerInventoryStore(
    internal val local: InventoryLocal,
    /** 当前扫描目录提供者。 */
    private val scanDir: () -> File?,
) : InventoryStore {

    @Volatile
    private var lastAutoSync: Long = 0L
    private val scanIds = ConcurrentHashMap<String, String>()
    internal val scanPhotos = ConcurrentHashMap<String, String>()
    private val uploadedPhotos: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val pendingStockIds = ConcurrentHashMap<String, String>()
    // serverId → localId
    private val idMap = ConcurrentHashMap<String, Long>()

    /**
     * 登出时清掉本地数据，但保留未同步的记录行：
     * - synced 的记录行 → 删；其余记录行留着；
     * - 库存目录 → 全删；
     * - `seq` → 归零；
     * - 若已无记录行，清空本地库；否则把保留行的主人记为 userId（由 keptFor 读回）。
     * 随后清内存状态，并删掉不再被保留行引用的扫描文件。
     */
    suspend fun onSignedOut(userId: String) {
        // Deletes, stock wipe, seq reset and owner mark run in one transaction, and the remaining
        // rows are read inside it, so kept matches what was committed.
        val kept = local.transaction {
            val synced = local.records().filter { it.state == "synced" }
            synced.forEach { local.deleteRecord(it.localId) }
            local.deleteAllStock()
            local.putMeta("seq", "0")
            val remaining = local.records()
            // The owner is recorded only when rows survive; an empty store is cleared entirely, so
            // keptFor then finds no user.
            if (remaining.isEmpty()) local.clear() else local.putMeta("user", userId)
            remaining
        }
        forgetMemory()
        deleteServerScans(kept.mapNotNull { it.localImagePath }.toSet())
    }

    /** 登录时接管本地保留的数据。 */
    suspend fun onSignedIn(userId: String) {
        takeOwnership(userId)
    }

    /** 本地保留行的主人（登出时记下的 userId）。 */
    suspend fun keptFor(): String? = local.meta("user")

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
        val dir = scanDir() ?: return
        // Files are deleted only when the scan directory is in server mode.
        if (!ScanStorage.isServerModeDir(dir)) return
        val scansRoot = dir.absolutePath + File.separator
        withContext(Dispatchers.IO) {
            ids.forEach { id ->
                val original = File(id)
                // The root ends with a separator, so a sibling directory whose name only starts
                // with the same text does not match; ids outside the scan directory are left
                // untouched.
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
        val dir = scanDir() ?: return
        if (!ScanStorage.isServerModeDir(dir)) return
        // Each kept path also keeps its clean copy, so the walk below deletes neither the original
        // nor its clean file for any retained row.
        val kept = keepIds.flatMap { listOf(File(it).absolutePath, ScanStorage.cleanFileOf(File(it)).absolutePath) }.toSet()
        withContext(Dispatchers.IO) {
            dir.walkTopDown()
                .filter { it.isFile && it.absolutePath !in kept }
                .forEach { it.delete() }
        }
    }

    /** 把一条服务器记录 upsert 进本地缓存，返回本地 id。 */
    internal suspend fun upsertRecord(c: WireRecord): Long {
        val cached = local.recordByServerId(c.id)
        val row = c.toCached()
        return if (cached == null) local.insertRecord(row).also { idMap[c.id] = it }
        else {
            // 照片 id 被服务器更换 → 弃掉本地图片路径
            val photoChanged = c.photoId != cached.photoId && c.photoId != null
            val localImagePath = if (photoChanged) null else cached.localImagePath
            // rawAiJson：服务器值优先，为空时沿用本地
            val rawAi = c.rawAiJson ?: cached.rawAiJson
            val mergedRecord = row.copy(
                localId = cached.localId, localImagePath = localImagePath,
                aiModel = AiRead.keptModel(c.aiModel, cached.aiModel, c.aiRead),
                rawAiJson = rawAi)
            local.updateRecord(mergedRecord)
            cached.localId
        }
    }

    /** 镜像一条库存条目：tombstone → 删本地缓存并返回 0；否则 upsert。 */
    internal suspend fun applyStock(s: WireStock): Long {
        // A tombstone returns 0 rather than a local id.
        if (s.deleted) { local.deleteStockByServerId(s.id); return 0L }
        val row = CachedStock(
            serverId = s.id, category = s.category, nameKey = StockText.key(s.name),
            name = s.name, quantity = s.quantity, unit = s.unit, lastInDate = s.lastInDate,
            updatedAt = s.updatedAt, version = s.version, seq = s.seq)
        val cached = local.stockByServerId(s.id) ?: return local.insertStock(row)
        local.updateStock(row.copy(localId = cached.localId)); return cached.localId
    }

}
