package com.velnerio.feature.contract.server

import com.velnerio.core.common.ScanStorage
import com.velnerio.core.scan.AiRead
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.delete
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ServerContractStore(

    /** HTTP 客户端 —— 写操作直打 /contracts。 */
    private val server: ServerClient,

    /** 合同截图目录 —— 用于清理无主截图文件；可为空。 */
    private val scanDir: () -> File?,

    /** 待传离线缓存 —— 离线建（pending）合同的快照存这里。 */
    private val outbox: ContractOutbox,

    /** 当前时间（毫秒）。 */
    private val clock: () -> Long = System::currentTimeMillis,
) : ContractStore {

    private val entries = MutableStateFlow<List<Entry>?>(null)

    /** 最近写成功的合同及写入时间，按服务器 id。 */
    private val recentWrites = ConcurrentHashMap<String, Pair<WireContract, Long>>()

    /** 最近删除的合同 id 及删除时间。 */
    private val recentDeletes = ConcurrentHashMap<String, Long>()

    private val cleanupStarted = AtomicBoolean(false)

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
            val updated = toWire(record, current.wire.id, current.wire.photoId).copy(
                createdAt = current.wire.createdAt,
                updatedAt = clock(),
                version = 0L,
            )
            val upserted = current.copy(wire = updated, lastError = null)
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
        val expireAt = clock() - 86_400_000L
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
}
