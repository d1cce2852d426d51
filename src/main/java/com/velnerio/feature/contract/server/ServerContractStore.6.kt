package com.velnerio.feature.contract.server

import com.velnerio.core.common.ScanStorage
import com.velnerio.core.scan.AiRead
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.contract.data.ContractStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServerContractStore(private val server: ServerClient, private val media: MediaClient?, private val clock: () -> Long, private val outbox: ContractOutbox, private val recentWrites: ConcurrentHashMap<String, Pair<WireContract, Long>>, private val scanIds: ConcurrentHashMap<String, String>, private val scanPhotos: ConcurrentHashMap<String, String>) : ContractStore {
    private suspend fun send(entry: Entry): SendResult {
        var photoId = entry.wire.photoId
        val localImagePath = entry.localImagePath
        // A missing local file skips the upload, so the contract is created without its photo.
        val sendable = localImagePath != null && withContext(Dispatchers.IO) { File(localImagePath).exists() }
        var sent = photoId != null && entry.photoUploaded
        if (photoId != null && localImagePath != null && media != null) {
            if (sendable && !entry.photoUploaded) {
                val file = File(localImagePath)
                val clean = ScanStorage.cleanFileOf(file)
                // The cleaned copy is only uploaded alongside when it is a distinct file that exists.
                val cleanWrote = if (clean != file) withContext(Dispatchers.IO) { clean.exists() } else false
                val cleanFile = if (cleanWrote) clean else null
                val spec = MediaSpec(photoId, "image", "contract_scan", contentTypeOf(file))
                when (val sent2 = media.upload(spec, file, cleanFile)) {
                    is ServerResult.Err -> return classify(sent2.error)
                    is ServerResult.Ok -> sent = true
                }
            }
        }
        // The photo id is kept only once the upload is confirmed, now or on an earlier attempt;
        // otherwise it goes out as null so the contract never points at a photo the server lacks.
        val wire = entry.wire.copy(photoId = if (sent) photoId else null)
        val scanId = entry.scanId ?: localImagePath?.let { scanIds[File(it).absolutePath] }
        when (val created = server.request(method = "POST", path = "/contracts", body = createBody(wire, scanId).toString(), decode = { text: String ->
            serverClientJson.decodeFromString(ContractEnvelope.serializer(), text).contract
        })) {
            is ServerResult.Err -> return classify(created.error)
            is ServerResult.Ok -> {
                if (localImagePath != null) {
                    scanIds.remove(File(localImagePath).absolutePath)
                    scanPhotos.remove(File(localImagePath).absolutePath)
                }
                // The contract already exists on the server, so a failure to clear the outbox is
                // ignored.
                runCatching { outbox.remove(entry.wire.id) }
                val echoed = created.value
                val fresh = echoed.copy(aiModel = AiRead.keptModel(echoed.aiModel, entry.wire.aiModel))
                // The timestamp is taken after the server replied.
                recentWrites[fresh.id] = fresh to clock()
                val settled = entry.copy(wire = fresh, createQueued = false, scanId = null)
                val photo = echoed.photoId
                val path = localImagePath
                // A contract with no photo, or with an image that is not a server scan, keeps its
                // local file.
                if (path == null || photo == null || !isServerScan(path)) {
                    replace(settled)
                    return SendResult.Sent
                }
                // The server now holds the photo: swap the local scan for the cached copy.
                val cached = runCatching { cachedPhoto(photo) }.getOrNull()
                // The scan is deleted even when caching failed, leaving cachedPhotoId null.
                deleteScan(path)
                replace(settled.copy(cachedPhotoId = cached))
                return SendResult.Sent
            }
        }
    }

    private fun classify(error: ServerError): SendResult {
        // A media quota error is refused whatever its code, so a full quota is never retried.
        if (error.reason == "media_quota") return SendResult.Refused(error)
        return classifyByCode(error)
    }

    private fun classifyByCode(error: ServerError): SendResult {
        return when (error.code) {
            ServerErrorCode.BAD_REQUEST, ServerErrorCode.FORBIDDEN, ServerErrorCode.NOT_FOUND -> SendResult.Refused(error)
            // A conflict with no reason is retried; a conflict that carries a reason is refused.
            ServerErrorCode.CONFLICT -> if (error.reason == null) SendResult.Retry else SendResult.Refused(error)
            else -> SendResult.Retry
        }
    }
}
