package com.velnerio.feature.contract.server

import com.velnerio.core.scan.AiRead
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.contract.data.ContractStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * The server implementation of the feature's contract store.
 */
class ServerContractStore(
    private val server: ServerClient,
    /**
     * The photo fetch that backs a finished read; without it no photos are loaded.
     */
    private val media: MediaClient? = null,
) : ContractStore {

    private val entries = MutableStateFlow<List<Entry>?>(emptyList())

    suspend fun completeOne(id: Long) {
        // An unknown id or a null list makes this a no-op.
        val entry = entries.value.orEmpty().firstOrNull { it.localId == id } ?: return
        // Pending entries are skipped.
        if (entry.pending) return
        // The detail is fetched only when the AI result is absent; a failed request keeps the
        // entry as it was.
        val loaded = if (entry.wire.rawAiJson == null) {
            val fresh = server.request(
                "GET", "/contracts/${entry.wire.id}",
                decode = { serverClientJson.decodeFromString<ContractEnvelope>(it).contract },
            )
            if (fresh is ServerResult.Ok) entry.copy(
                wire = fresh.value.copy(
                    // AiRead decides which model line survives the refresh.
                    aiModel = AiRead.keptModel(fresh.value.aiModel, entry.wire.aiModel),
                ),
            ) else entry
        } else entry
        val photo = loaded.wire.photoId
        // A local image that is still on disk makes the server photo unnecessary.
        val present = loaded.localImagePath?.let { path ->
            withContext(Dispatchers.IO) { File(path).exists() }
        } ?: false
        // The cached photo is used only when a server photo exists and no local image is on disk.
        val picked = if (photo != null && !present) {
            cachedPhoto(photo)?.let { loaded.copy(photoPath = it) } ?: loaded
        } else loaded
        // Writes back only when the refresh or photo lookup changed the entry, so an unchanged
        // entry causes no update.
        if (picked != entry) replace(picked)
    }

    /**
     * Fetches the photo's original file and, when the server has a clean variant,
     * copies it over the original. Returns the original's path, or null when there
     * is no media client or the original could not be fetched.
     */
    private suspend fun cachedPhoto(photoId: String): String? {
        val client = media ?: return null
        // Without the original there is nothing to return; a missing clean variant or a failed
        // copy is ignored and the original path is still returned.
        val file = (client.file(photoId, "original") as? ServerResult.Ok)?.value ?: return null
        (client.file(photoId, "clean") as? ServerResult.Ok)?.value?.let { clean ->
            withContext(Dispatchers.IO) { runCatching { clean.copyTo(file, overwrite = true) } }
        }
        return file.absolutePath
    }

}
