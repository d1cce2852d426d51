package com.velnerio.feature.contract.data

import com.velnerio.core.common.ScanStorage
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Репозиторий: реактивные списки, запись, удаление (с подчисткой файла
 * скана в [ScanStorage]). Выставляется через [ContractStore].
 */
class ContractRepository(
    private val dao: ContractDao,
    private val storage: ScanStorage,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ContractStore {

    override fun observeAll(): Flow<List<ContractRecord>> =
        dao.observeAll().map { rows -> rows.map { ContractMapper.toRecord(it) } }.flowOn(io)

    override fun observe(id: Long): Flow<ContractRecord?> =
        dao.observeById(id).map { it?.let { entity -> ContractMapper.toRecord(entity) } }.flowOn(io)

    override suspend fun getAll(): List<ContractRecord> = withContext(io) {
        dao.getAll().map { ContractMapper.toRecord(it) }
    }

    override suspend fun get(id: Long): ContractRecord? = withContext(io) {
        dao.getById(id)?.let { ContractMapper.toRecord(it) }
    }

    override suspend fun savedImageIds(): Map<String, Long> = withContext(io) {
        // If two rows share an imagePath, associate keeps the id of the last one.
        dao.allImageRefs().associate { it.imagePath to it.id }
    }

    override suspend fun insert(record: ContractRecord): Long = withContext(io) {
        val now = System.currentTimeMillis()
        // The caller's id and timestamps are ignored. createdAt and updatedAt get the same current
        // time.
        dao.insert(ContractMapper.toEntity(record.copy(id = 0L, createdAt = now, updatedAt = now)))
    }

    override suspend fun update(record: ContractRecord) = withContext(io) {
        dao.update(ContractMapper.toEntity(record.copy(updatedAt = System.currentTimeMillis())))
    }

    override suspend fun delete(record: ContractRecord) = withContext(io) {
        dao.deleteById(record.id)
        // Скан удаляем только после удаления записи.
        storage.delete(record.imagePath)
    }

    /** Подчистка осиротевших сканов. Берём пути из БД как источник истины
     *  (сравниваем по абсолютному пути).
     *  Свежие файлы не трогаем: удаляются только сироты старше порога по
     *  времени изменения файла.
     *  И ещё — [runCatching]: одно «плохое» имя файла на FS не должно обрушить всё. */
    override suspend fun cleanupOrphanScansOnce() {
        // Gate пропускает только первый вызов.
        if (OrphanCleanupGate.tryStart()) cleanupOrphanScans()
    }

    suspend fun cleanupOrphanScans(olderThanMillis: Long = ORPHAN_AGE_MILLIS) = withContext(io) {
        runCatching {
            // Both sides use absolute paths, so a path stored in relative form still matches the
            // listed file and is not taken for an orphan.
            val known = dao.allImagePaths().map { File(it).absolutePath }.toSet()
            // listFiles gives null when the directory is missing or unreadable. That becomes an
            // empty list, and nothing is deleted.
            val scanFiles = storage.categoryDir("contract")
                .listFiles()?.filter { it.isFile }
                ?.map { OrphanScans.ScanFile(it.absolutePath, it.lastModified()) }
                .orEmpty()
            // With the default age, the threshold is now minus 86,400,000 ms. Only files last
            // modified before it can be selected.
            val threshold = System.currentTimeMillis() - olderThanMillis
            OrphanScans.select(scanFiles, known, threshold).forEach {
                // Each delete is wrapped on its own, so one failing file does not stop the rest.
                runCatching { File(it).delete() }
            }
        }
        // Any failure caught by runCatching is dropped here.
        Unit
    }

    /** Освежает таймстемп файлов, которые сейчас в активной сессии. Так
     *  подчистка сирот не примет их за старые. */
    override suspend fun keepScans(paths: Collection<String>) = withContext(io) {
        val now = System.currentTimeMillis()
        paths.forEach { p ->
            runCatching {
                val f = File(p)
                if (f.isFile) f.setLastModified(now)
                // _clean тоже закрываем от orphan-cleanup'а — он привязан к источнику.
                val clean = ScanStorage.cleanFileOf(f)
                if (clean != f && clean.isFile) clean.setLastModified(now)
            }
        }
        Unit
    }

    private companion object {
        /** Файлы моложе суток не удаляем. */
        const val ORPHAN_AGE_MILLIS: Long = 24 * 60 * 60_000L
    }
}
