package com.velnerio.feature.inventory.server

import com.velnerio.core.common.ScanStorage
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.inventory.data.InventoryStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServerInventoryStore(
    private val server: ServerClient,
    private val media: MediaClient?,
    private val local: InventoryLocal,
    private val scanIds: ConcurrentHashMap<String, String>,
    private val scanPhotos: ConcurrentHashMap<String, String>,
    private val uploadedPhotos: MutableSet<String>,
) : InventoryStore {

    // -- sync engine -------------------------------------------------------

    /**
     * Deliver the pending records of [group]. Scan photos that are not yet
     * uploaded go first, then the whole group is written as one batch and
     * the committed records are stored in one local transaction.
     *
     * Returns [SendResult.Sent] when there is nothing pending for the group.
     */
    private suspend fun sendGroup(group: String): SendResult {
        // Records without an outbox group form a group keyed by their own serverId.
        val pending = local.recordsInState("pending")
            .filter { (it.outboxGroup ?: it.serverId) == group }
        if (pending.isEmpty()) return SendResult.Sent

        // Each photo is uploaded at most once per round; the first failed
        // upload decides the outcome of the whole group.
        val uploading = HashSet<String>()
        for (record in pending) {
            val photoId = record.photoId ?: continue
            val path = record.localImagePath ?: continue
            // uploadedPhotos skips photos already sent in an earlier round, and a false result
            // from add skips a photo shared by several records in this group.
            if (photoId in uploadedPhotos || !uploading.add(photoId)) continue
            val upload = uploadScan(photoId, File(path))
            // A null result (no media client or missing file) is not an error, so the group is
            // still sent without that photo.
            if (upload is ServerResult.Err) return classify(upload.error)
        }

        val body = RecordsCreateBody(pending.map { it.toCreate() })
        val response = server.request(
            method = "POST",
            path = "/inventory/records",
            body = serverClientJson.encodeToString(RecordsCreateBody.serializer(), body),
        ) { raw -> serverClientJson.decodeFromString(RecordWriteResponse.serializer(), raw) }

        // An error returns before any local write, so the records stay pending for the next round.
        val written = when (response) {
            is ServerResult.Err -> return classify(response.error)
            is ServerResult.Ok -> response.value
        }

        // Store what the server committed, in one transaction.
        local.transaction {
            for (committed in written.records) {
                local.commitRecord(
                    serverId = committed.id,
                    updatedAt = committed.updatedAt,
                    actedAt = committed.actedAt,
                )
            }
        }

        // Forget the scan bookkeeping of the records that were sent.
        for (record in pending) {
            record.localImagePath?.let {
                // Bookkeeping keys are absolute paths, so a stored relative path is resolved
                // before removal.
                scanIds.remove(File(it).absolutePath)
                scanPhotos.remove(File(it).absolutePath)
            }
            record.photoId?.let { uploadedPhotos.remove(it) }
        }
        // Only the ids the server returned are released.
        releaseScans(written.records.map { it.id })
        return SendResult.Sent
    }

    /**
     * Upload a scan photograph, together with its cleaned copy when one is
     * ready. Returns null when there is no media client or the photo file
     * is not available.
     */
    private suspend fun uploadScan(photoId: String, original: File): ServerResult<*>? {
        val transport = media ?: return null
        // The file check runs on the IO dispatcher so the caller's thread is not blocked.
        val able = withContext(Dispatchers.IO) { original.exists() }
        if (!able) return null
        val clean = ScanStorage.cleanFileOf(original)
        // cleanFileOf can return the original itself, and then no separate cleaned copy is
        // uploaded.
        val redacted = clean.takeUnless { it == original }
        val cleanedReady = redacted?.let {
            withContext(Dispatchers.IO) { it.exists() }
        } ?: false
        return transport.upload(
            MediaSpec(photoId, "image", "inventory_scan", contentTypeOf(original)),
            original,
            redacted?.takeIf { cleanedReady },
        )
    }

    private fun classify(error: ServerError): SendResult =
        if (isRetryable(error)) SendResult.Retry else SendResult.Refused(error)

}
