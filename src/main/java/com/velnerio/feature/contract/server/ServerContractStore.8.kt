package com.velnerio.feature.contract.server

import android.os.SystemClock
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.server.ServerError
import com.velnerio.feature.contract.data.Contract
import com.velnerio.feature.contract.data.ContractStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Серверный [ContractStore] — контракты хранятся на сервере, каждый привязан к учётке.
 *
 * Состояние — поток списка контрактов (null — ещё не загружено). При выходе список
 * сбрасывается.
 */
class ServerContractStore(
    private val outbox: ContractOutbox,
    private val scanDir: () -> File?,
    /** Монотонное время, мс. Переинъектируется в тестах. */
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) : ContractStore {

    private val entries = MutableStateFlow<List<Entry>?>(null)

    /**
     * Стабильное UUID→Long-id контракта. Сбрасывается только в [clear].
     */
    private val idsByUuid = ConcurrentHashMap<String, Long>()
    private val nextId = AtomicLong(1L)

    private val scanIds = ConcurrentHashMap<String, String>() // scanUri -> uuid
    private val scanPhotos = ConcurrentHashMap<String, String>() // scanUri -> photoUrl

    /** Мягкий лок: serverId → (свежие поля, момент записи). */
    private val recentWrites = ConcurrentHashMap<String, Pair<WireContract, Long>>()

    /** Soft-delete: serverId удалённых локально (до подтверждения сервером). */
    private val recentDeletes = ConcurrentHashMap<String, Long>()
    /**
     * Учётка, для которой загружена очередь [outbox] (null — не грузилась). При входе под
     * другой учёткой состояние сбрасывается, а чужие записи очереди удаляются ([onSignedIn]).
     */
    @Volatile private var outboxLoadedFor: String? = null

    private val _loadError = MutableStateFlow<ServerError?>(null)
    val loadError: Flow<ServerError?> = _loadError

    /** Монотонное время последней успешной загрузки списка (0 — ещё не было). */
    @Volatile private var lastLoad = 0L

    /**
     * The entry's localId overrides the one in the wire copy.
     */
    override fun contracts(): Flow<List<Contract>?> =
        entries.map { list -> list?.map { it.wire.copy(localId = it.localId).toContract() } }

    override fun scansRoot(): File? = scanDir()

    override suspend fun keepScans(paths: Collection<String>) {
        val now = clock()
        withContext(Dispatchers.IO) {
            paths.forEach { File(it).setLastModified(now) }
        }
    }

    /** Полный сброс состояния (выход, смена режима, явный рефреш после конфликта). */
    fun clear() {
        entries.value = null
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

}
