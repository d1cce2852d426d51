package com.velnerio.core.scan

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiFeature
import com.velnerio.core.ai.AiModelOption
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.AiToolOutput
import com.velnerio.core.ai.ExtractionRequest
import com.velnerio.core.ai.ExtractionResult
import com.velnerio.core.ai.ServerAiReason
import com.velnerio.core.ai.ToolChatRequest
import com.velnerio.core.ai.ToolChatResult
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Decodes [file] upright at up to 2576px and writes it as a JPEG `.upload_<name>.jpg` next to it.
 * Returns null when the image can't be decoded or writing fails.
 */
fun shrinkJpeg(file: File): File? =
    runCatching {
        // This `return` leaves shrinkJpeg itself with null, not just the runCatching block.
        val image = ScanBitmaps.decodeUpright(file, ServerScanAiService.SCAN_LONG_EDGE, true) ?: return null
        // The leading dot hides the temp file, and an existing one is overwritten.
        val temp = File(file.parentFile, ".upload_${file.nameWithoutExtension}.jpg")
        FileOutputStream(temp).use { output ->
            image.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
        }
        image.bitmap.recycle()
        temp
    }.getOrNull()

/**
 * Server-gated scan extraction: delegates everything to [delegate] EXCEPT [extract] for the two
 * scan features, which goes to the server.
 */
class ServerScanAiService(
    private val delegate: AiService,
    private val server: ServerClient,
    private val media: MediaClient,
    private val today: () -> LocalDate = { LocalDate.now() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val onScan: (filePath: String, scanId: String, photoId: String) -> Unit = { _, _, _ -> },
    private val shrink: (File) -> File? = ::shrinkJpeg,
) : AiService by delegate {

    private data class ScanIds(val scanId: String, val photoId: String)

    /** One scan= one ids up front; keyed by the original's path so a retry of the same scan reuses them. */
    private val ids = ConcurrentHashMap<String, ScanIds>()

    override suspend fun extract(request: ExtractionRequest): AiResult<ExtractionResult> {
        val (path, kind, todayKey) = when (request.feature) {
            AiFeature.INVENTORY_SCAN -> Triple("/ai/inventory-scan", "inventory_scan", "scanDate")
            AiFeature.CONTRACT_SCAN -> Triple("/ai/contract-scan", "contract_scan", "today")
            else -> return delegate.extract(request) // other features stay with the delegate
        }
        val started = System.currentTimeMillis()
        /**
         * CancellationException is itself an Exception, so its catch has to stay above the general
         * one or cancellation would turn into AiError.Unknown.
         */
        try {
            val passedOriginal = request.imageFile
            val original = originalOf(passedOriginal)
            // Both the original and its `_clean` sibling resolve to the same path, so a retry of
            // one scan reuses its scanId and photoId whichever file was passed.
            val ids = ids.getOrPut(original.absolutePath) { ScanIds(newId(), newId()) }

            // Upload the passed `_clean` sibling next to the original when it's a distinct file;
            // otherwise the original goes alone.
            val prepared = prepareUpload(original, passedOriginal) // IO — also shrinks an oversized clean variant
            // The finally block deletes shrunk copies even when upload throws, before the error
            // reaches the outer catch.
            val uploaded = try {
                media.upload(
                    MediaSpec(ids.photoId, "image", kind, contentTypeOf(prepared.original)),
                    prepared.original,
                    prepared.clean,
                )
            } finally {
                // Shrunk copies created for this upload aren't needed any more.
                prepared.temporary.forEach { runCatching { it.delete() } }
            }
            if (uploaded is ServerResult.Err) return AiResult.Err(aiErrorOf(uploaded.error))
            // onScan runs only after a successful upload, so callers never record ids for media
            // the server lacks.
            onScan(original.absolutePath, ids.scanId, ids.photoId)

            val body = buildJsonObject {
                put("scanId", ids.scanId)
                put("photoId", ids.photoId)
                // Tells the server which variant was uploaded.
                put("variant", if (prepared.clean != null) "clean" else "original")
                put("ocrLines", buildJsonArray {
                    // Lines past MAX_OCR_LINES are dropped silently; shorter lists go as they are.
                    request.ocrLines.take(MAX_OCR_LINES).forEach { line ->
                        add(buildJsonObject {
                            put("id", line.id)
                            put("text", line.text)
                            put(
                                "box", buildJsonArray {
                                    add(JsonPrimitive(line.box.left))
                                    add(JsonPrimitive(line.box.top))
                                    add(JsonPrimitive(line.box.width))
                                    add(JsonPrimitive(line.box.height))
                                },
                            )
                        })
                    }
                })
                // The date key differs per feature: "scanDate" for inventory and "today" for
                // contracts. The value is ISO yyyy-MM-dd.
                put(todayKey, today().toString())
            }
            // The parser yields null when "result" is missing or not an object, and that null
            // becomes BadResponse "empty result" below.
            val parsed = server.requestLong(
                "POST", path, body = body.toString(),
            ) { raw -> serverClientJson.parseToJsonElement(raw).jsonObject["result"] as? JsonObject }
            val extract = when (parsed) {
                is ServerResult.Err -> return AiResult.Err(aiErrorOf(parsed.error))
                is ServerResult.Ok -> parsed.value ?: return AiResult.Err(AiError.BadResponse(AiProvider.CLAUDE, "empty result"))
            }
            // Duration is measured from before the id lookup, so it includes upload and server
            // time.
            return AiResult.Ok(ExtractionResult(extract, AiProvider.CLAUDE, SERVER_MODEL, System.currentTimeMillis() - started))
        } catch (error: CancellationException) { // must rethrow — cooperative cancellation, not an AI failure
            throw error
        } catch (error: Exception) {
            // Only the exception's simple class name is passed on, not its message.
            return AiResult.Err(AiError.Unknown(AiProvider.CLAUDE, error.javaClass.simpleName))
        }
    }

    /** Pick the upload variant: the `_clean` sibling when it's a distinct file, shrunk if it's over [SCAN_MAX_BYTES]. */
    private suspend fun prepareUpload(original: File, passedOriginal: File): Upload = withContext(Dispatchers.IO) {
        // When there is no distinct original (originalOf fell back to the passed file) or the
        // passed file is gone, there is no second variant.
        val raw = if (passedOriginal == original || !passedOriginal.isFile) null else passedOriginal
        if (raw == null) return@withContext Upload(original, null, emptyList())
        // An oversized clean file that shrink can't reduce (null) leaves clean null, so the
        // original goes alone and variant becomes "original". A shrunk copy is listed as temporary
        // so it gets deleted.
        val clean = if (raw.length() <= SCAN_MAX_BYTES) raw else shrink(raw)?.let { return@withContext Upload(original, it, listOf(it)) }
        Upload(original, clean, emptyList())
    }

    /**
     * What to upload for one logical scan:
     * - [clean] is the variant uploaded next to [original], or null when there is none.
     * - [temporary] are shrunk copies created here; they're deleted once the upload is done.
     */
    private class Upload(val original: File, val clean: File?, val temporary: List<File>)

    override suspend fun availableModels(provider: AiProvider): AiResult<List<AiModelOption>> = delegate.availableModels(provider)
    override suspend fun chatWithTools(request: ToolChatRequest, execute: suspend (AiToolCall) -> AiToolOutput): AiResult<ToolChatResult> = delegate.chatWithTools(request, execute)

    companion object {
        private const val CLEAN_SUFFIX = "_clean"

        /** Model name reported for server-side extractions. */
        const val SERVER_MODEL = "server"

        /**
         * Order matters. NETWORK wins over any reason, and reason strings are checked before most
         * codes. FORBIDDEN and session codes come before "too_large"/"bad_media", so a forbidden
         * error carrying those reasons still maps to FORBIDDEN.
         */
        fun aiErrorOf(error: ServerError): AiError {
            val message = error.message
            return when {
                error.code == ServerErrorCode.NETWORK -> AiError.Network(AiProvider.CLAUDE, null)
                error.reason == "limit_reached" -> AiError.ServerRefused(ServerAiReason.LIMIT_REACHED, message)
                error.reason == "busy" -> AiError.ServerRefused(ServerAiReason.BUSY, message)
                error.reason == "ai_key_missing" -> AiError.ServerRefused(ServerAiReason.KEY_MISSING, message)
                error.reason == "ai_key_invalid" -> AiError.ServerRefused(ServerAiReason.KEY_INVALID, message)
                error.code == ServerErrorCode.UPSTREAM -> AiError.ServerRefused(ServerAiReason.UPSTREAM_UNREACHABLE, message)
                error.code == ServerErrorCode.FORBIDDEN -> AiError.ServerRefused(ServerAiReason.FORBIDDEN, message)
                error.code == ServerErrorCode.SESSION_REVOKED || error.code == ServerErrorCode.NOT_SIGNED_IN ->
                    AiError.ServerRefused(ServerAiReason.SESSION_ENDED, message)
                // Shares BUSY with the "busy" reason. Unlisted codes fall through to
                // UPSTREAM_UNREACHABLE.
                error.code == ServerErrorCode.TOO_MANY_ATTEMPTS -> AiError.ServerRefused(ServerAiReason.BUSY, message)
                error.reason == "too_large" || error.reason == "bad_media" -> AiError.ImageProblem(AiProvider.CLAUDE, message)
                error.code == ServerErrorCode.NOT_FOUND -> AiError.ServerRefused(ServerAiReason.NOT_FOUND, message)
                error.code == ServerErrorCode.BAD_REQUEST -> AiError.ServerRefused(ServerAiReason.POLICY, message)
                error.code == ServerErrorCode.UNKNOWN -> AiError.BadResponse(AiProvider.CLAUDE, message)
                else -> AiError.ServerRefused(ServerAiReason.UPSTREAM_UNREACHABLE, message)
            }
        }

        /** Ceiling on OCR lines sent in one call. */
        const val MAX_OCR_LINES = 2000

        /** The original for [file], whether we were handed it or its `_clean` sibling. */
        fun originalOf(file: File): File {
            if (!ScanStorage.isCleanFile(file)) return file
            // For example, "scan_clean.jpg" gives the stem "scan", which matches a non-clean
            // "scan" with any extension. When there is no match or the directory can't be listed,
            // the clean file itself is returned.
            val stem = file.nameWithoutExtension.removeSuffix(CLEAN_SUFFIX)
            return file.parentFile?.listFiles()?.firstOrNull {
                it.isFile && it.nameWithoutExtension == stem && !ScanStorage.isCleanFile(it)
            } ?: file
        }

        /**
         * Locale.ROOT keeps "PNG" matching under any default locale. "jpg", "jpeg", a missing
         * extension and anything unknown all become image/jpeg.
         */
        fun contentTypeOf(file: File): String = when (file.extension.lowercase(Locale.ROOT)) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }

        const val SCAN_LONG_EDGE = 2576
        /**
         * The limit is in bytes (3,500,000, about 3.34 MiB). A clean file of exactly this size is
         * uploaded unshrunk.
         */
        const val SCAN_MAX_BYTES = 3_500_000L
    }
}
