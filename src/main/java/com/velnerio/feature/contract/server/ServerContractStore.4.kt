package com.velnerio.feature.contract.server

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerStoreException
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This excerpt holds the insert path of the server-backed contract store: it saves a
// record locally, queues it for the server outbox, sends it, and rolls back on refusal.
// Members declared in other parts that this part uses:
//   suspend fun get(id: Long): ContractRecord?
//   private suspend fun ensureOutbox()
//   private suspend fun send(entry: Entry): SendResult
//   private fun idFor(uuid: String): Long
//   private fun remove(localId: Long)
//   private fun Entry.toOutbox(userId: String): OutboxContract
//   companion object
//   class Entry
//   private sealed interface SendResult
class ServerContractStore(
    private val server: ServerClient,
    private val clock: () -> Long,
    private val newId: () -> String,
    private val outbox: ContractOutbox,
) : ContractStore {

    private val writeMutex = Mutex()
    private val entries = MutableStateFlow<List<Entry>>(emptyList())
    private val scanIds = ConcurrentHashMap<String, String>()   // localPath -> served scanId
    private val scanPhotos = ConcurrentHashMap<String, String>() // localPath -> begun photoId

    override suspend fun insert(record: ContractRecord): Long {
        val userId = server.user.value?.id
        ensureOutbox()
        // This clock reading only stamps createdAt and updatedAt; the returned id comes from
        // idFor(uuid).
        val localId = clock()
        val uuid = newId()

        // Reuse the photo id already begun for this file, else mint a new one,
        // so the record carries a client-owned scanId.
        val sourcePath = record.imagePath?.takeIf { it.isNotBlank() }
        // Keying both maps by absolute path makes relative and absolute spellings of one file
        // match.
        val absolute = sourcePath?.let { File(it).absolutePath }
        val existingPhotoId = absolute?.let { scanPhotos[it] }
        val scanId = when {
            sourcePath == null -> null
            existingPhotoId != null -> existingPhotoId
            else -> newId()
        }
        val endpoint = record.toWire(contractUuid = uuid, scanId = scanId).copy(
            createdAt = localId,
            updatedAt = localId,
            ownerName = server.user.value?.name,
            version = 0L,
        )
        val entry = Entry(
            localId = idFor(uuid),
            wire = endpoint,
            imagePath = sourcePath,
            pending = true,
            scanId = absolute?.let { scanIds[it] },
            scanPhotoUploaded = existingPhotoId != null,
        )
        writeMutex.withLock {
            // Newest first; this read-modify-write sits under the mutex so concurrent inserts
            // don't drop each other.
            entries.value = listOf(entry) + entries.value
            if (userId != null) {
                // Outbox failures are swallowed so the send still runs; with no signed-in user
                // nothing is queued.
                runCatching { outbox.put(entry.toOutbox(userId)) }
            }
            // Only a refusal undoes the insert: the entry leaves the list and the outbox, then the
            // error is thrown. Other results keep it pending and return its id.
            when (val result = send(entry)) {
                is SendResult.Refused -> {
                    remove(entry.localId)
                    runCatching { outbox.remove(uuid) }
                    throw ServerStoreException(result.error)
                }
                else -> Unit
            }
        }
        return entry.localId
    }

}
