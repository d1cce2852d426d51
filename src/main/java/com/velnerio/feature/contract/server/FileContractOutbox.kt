package com.velnerio.feature.contract.server

import com.velnerio.core.server.serverClientJson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Очередь на диске: по одному JSON-файлу на контракт. Файл пишется во временный и потом
 * переименовывается — обрыв ровно посреди записи не оставит битый блоб.
 */
class FileContractOutbox(private val dir: File) : ContractOutbox {

    /**
     * Mutex rather than synchronized, because withContext suspends inside the critical section; it
     * serializes every operation on the directory.
     */
    private val lock = Mutex()

    override suspend fun all(): List<OutboxContract> = lock.withLock {
        withContext(Dispatchers.IO) {
            // Temp files end in ".json.part", so this filter skips them. A missing directory gives
            // an empty list.
            val files = dir.listFiles { f -> f.isFile && f.name.endsWith(SUFFIX) } ?: emptyArray()
            // Files that fail to decode are skipped, not deleted, so they stay on disk.
            files
                .sortedBy { it.lastModified() } // FIFO: старейшие первыми
                .mapNotNull { f ->
                    runCatching { serverClientJson.decodeFromString<OutboxContract>(f.readText()) }.getOrNull()
                }
        }
    }

    override suspend fun put(item: OutboxContract) = lock.withLock {
        withContext(Dispatchers.IO) {
            dir.mkdirs()
            val target = fileOf(item.wire.id)
            // Полностью во временный → переименовать поверх; читатель не увидит полу-записанный файл.
            val temp = File(dir, "${target.name}.part")
            temp.writeText(serverClientJson.encodeToString(item))
            // If renaming over an existing file fails, delete the target and retry once.
            if (!temp.renameTo(target)) {
                target.delete()
                if (!temp.renameTo(target)) temp.delete() // в худшем случае запись теряется, но битого блоба нет
            }
        }
        Unit
    }

    override suspend fun remove(id: String) = lock.withLock {
        withContext(Dispatchers.IO) { fileOf(id).delete(); Unit }
    }

    override suspend fun clear() = lock.withLock {
        withContext(Dispatchers.IO) { dir.listFiles()?.forEach { it.delete() }; Unit }
    }

    /** id в имя файла: только буквы, цифры и «-», остальное выкидываем; пустое имя → «_». */
    private fun fileOf(id: String): File {
        // Different ids can share one file: "a.b" and "ab" both give "ab.json".
        val safe = buildString {
            for (c in id) if (c.isLetterOrDigit() || c == '-') append(c)
        }.ifEmpty { "_" }
        return File(dir, "$safe$SUFFIX")
    }

    private companion object {
        const val SUFFIX = ".json"
    }
}
