package com.velnerio.feature.inventory.server

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.model.InventoryRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServerInventoryStore(
    private val server: ServerClient,
    private val local: InventoryLocal,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** 关闭 -> 不自动触发 refresh()。 */
    private val autoSyncEnabled: Boolean = true,
    // autoSync 的后台 refresh 在这个 scope 里 fire-and-forget 地跑,调用方立即返回,UI 不等。
    private val scope: CoroutineScope,
    private val syncMutex: Mutex,
) : InventoryStore {
    @Volatile private var lastAutoSync = 0L

    private fun autoSync() {
        if (!autoSyncEnabled) return
        val now = clock()
        // 两次自动同步至少间隔 30 秒
        if (now - lastAutoSync < 30_000L) return
        // Stamped before launching, so calls within 30 seconds are skipped even if this refresh
        // fails; runCatching discards its error.
        lastAutoSync = now
        scope.launch { runCatching { refresh() } }
    }

    // ---- 服务端增量同步 ----

    /**
     * 拉 /sync 增量并应用到本地。
     * 内部用 syncMutex 串行,避免并发 sync 乱序。
     */
    suspend fun sync(): ServerResult<Unit> = syncMutex.withLock {
        ensureOwner()
        // A missing or unparsable seq restarts from 0, which counts as a reset.
        var since = local.meta("seq")?.toLongOrNull() ?: 0L
        // 跨页累计的 reset 标志:首次同步或本次 sync 中遇到过 reset 时为 true,
        // 从第二页起随请求一起带上
        var everReset = since == 0L
        var paged = false
        // 安全上限:最多 200 页,防 more 一直为 true 时死循环
        var safetyCounter = 0
        val safetyMax = 200
        // Stops after 200 pages and still returns Ok.
        while (safetyCounter++ < safetyMax) {
            val res = server.get<SyncResponse>(
                "/sync",
                SyncQuery.of(since, everReset && paged),
            )
            // An error returns at once; pages already applied stay applied.
            val resp = when (res) {
                is ServerResult.Err -> return res
                is ServerResult.Ok -> res.value
            }
            // 每页在一个事务里应用到本地
            local.transaction { applySync(resp) }
            // 用本地全部记录刷新记住的 id
            rememberIds(local.records())
            // Set before the goOn check, so a reset on any page is carried into every later
            // request of this sync.
            if (resp.reset) everReset = true
            if (!SyncQuery.goOn(resp.more, resp.reset, resp.seq, since)) break
            since = resp.seq
            paged = true
        }
        ServerResult.Ok(Unit)
    }

    private suspend fun ensureOwner() {
        val userId = server.user.value?.id ?: return
        takeOwnership(userId)
    }

    // 本地缓存属于别的用户时:清空本地数据和扫描文件,再记下当前用户
    private suspend fun takeOwnership(userId: String) {
        if (local.meta("user") == userId) return
        // Paths are collected before clear(), which would otherwise drop the records that hold
        // them.
        val scanPaths = local.records().mapNotNull { it.localImagePath }
        local.clear()
        deleteServerScanFiles(scanPaths)
        local.putMeta("user", userId)
    }

    /** id 为 0 表示新记录,走 saveAll;否则按编辑处理。 */
    override suspend fun save(record: InventoryRecord): Long =
        if (record.id != 0L) edit(record) else saveAll(listOf(record)).first()
}
