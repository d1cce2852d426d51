/*
 * Converts between inventory records, local cache rows and server wire objects for a server-backed
 * InventoryStore. A new record becomes a "pending" CachedRecord with fresh ids. toCreate turns
 * that row into a create request, and toCached turns a server record back into a "synced" row.
 * scanIds maps a scan file's absolute path to its server scan id, and pendingRow reads it when it
 * builds a row. The helper functions turn failed results into ServerStoreException, and the
 * companion object decides whether a failed send may be retried.
 */
package com.velnerio.feature.inventory.server

import com.velnerio.core.scan.AiRead
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.ServerStoreException
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.model.InventoryRecord
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

@OptIn(ExperimentalUuidApi::class)
class ServerInventoryStore internal constructor(
    private val server: ServerClient,
    scope: CoroutineScope,
    private val db: VelneRioDatabase,
    private val dao: CachedRecordDao,
    private val images: ImageStore,
) : InventoryStore {

    /** 새 기록 id 를 만든다. */
    private val newId: () -> String = { Uuid.random().toString().lowercase() }

    // 스캔 파일의 절대 경로별 서버 스캔 id.
    private val scanIds: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /**
     * 서버에 보내기 전의 pending 행을 만든다. 서버 id 는 여기서 새로 만든다.
     */
    private fun pendingRow(
        record: InventoryRecord,
        photoId: String?,
        scanPath: String?,
        idempotencyKey: String?,
        now: Long,
    ): CachedRecord {
        // Each line gets its id from newId, so line ids are separate from the record's serverId,
        // which is generated again below.
        val lines = InventoryWireMapping.linesOf(record.category, record.itemsText, newId)
        // A createdAt or updatedAt of zero or less falls back to now; for example, createdAt 0
        // becomes now. rawAiJson longer than 60,000 characters is dropped rather than cut short.
        // scanId is looked up by absolute path, so a relative and an absolute path to the same
        // file find the same entry.
        return CachedRecord(
            serverId = newId(),
            date = record.date?.toString(),
            category = record.category.name,
            totalAmount = record.totalAmount,
            memo = record.memo,
            itemsText = record.itemsText,
            linesJson = serverClientJson.encodeToString(ListSerializer(WireLine.serializer()), lines),
            photoId = photoId,
            regionsJson = InventoryWireMapping.regionsToWire(record.regions)?.toString(),
            aiModel = record.aiModel,
            edited = record.edited,
            createdAt = record.createdAt.takeIf { it > 0 } ?: now,
            updatedAt = record.updatedAt.takeIf { it > 0 } ?: now,
            createdByName = server.user.value?.name,
            version = 0,
            seq = 0,
            sync = "pending",
            localImagePath = scanPath,
            scanId = scanPath?.let { scanIds[File(it).absolutePath] },
            idempotencyKey = idempotencyKey,
            updatedAtClient = now,
            rawAiJson = record.rawAiJson?.takeIf { it.length <= 60_000 },
        )
    }

    /**
     * This never throws on bad cached data: undecodable linesJson becomes an empty list, and
     * regions that fail to parse, or are not a JSON object, become null.
     */
    private fun CachedRecord.toCreate(): WireRecordCreate = WireRecordCreate(
        serverId = serverId,
        date = date,
        category = category,
        totalAmount = totalAmount,
        memo = memo,
        itemsText = itemsText,
        lines = runCatching { serverClientJson.decodeFromString(ListSerializer(WireLine.serializer()), linesJson) }
            .getOrDefault(emptyList()),
        // 사진은 photoId 가 있고 로컬 파일이 아직 있을 때에만 첨부한다.
        photoId = photoId?.takeIf { localImagePath != null && File(localImagePath).isFile },
        regions = regionsJson?.let { runCatching { serverClientJson.parseToJsonElement(it) as? JsonObject }.getOrNull() },
        aiModel = aiModel,
        rawAiJson = rawAiJson,
        edited = edited,
        scanId = scanId,
    )

    /**
     * 서버 레코드를 동기화된 캐시 행으로 옮긴다.
     */
    private fun WireRecord.toCached(): CachedRecord = CachedRecord(
        serverId = id,
        date = date,
        category = category,
        totalAmount = totalAmount,
        memo = memo,
        itemsText = itemsText,
        linesJson = serverClientJson.encodeToString(ListSerializer(WireLine.serializer()), lines),
        photoId = photoId,
        regionsJson = regions?.toString(),
        aiModel = AiRead.keptModel(aiModel, null, aiRead),
        edited = edited,
        createdAt = createdAt,
        updatedAt = updatedAt,
        createdByName = createdByName,
        version = version,
        seq = seq,
        sync = "synced",
        rawAiJson = rawAiJson,
    )

    /**
     * 성공이면 값을 돌려주고, 실패면 오류를 던진다. 버전 충돌이면 먼저 동기화를 시도하고,
     * 네트워크 오류는 안내 문구로 바꾼다.
     */
    private suspend fun <T> ServerResult<T>.orThrowForEdit(): T = when (this) {
        is ServerResult.Ok -> value
        is ServerResult.Err -> {
            // Sync failures are swallowed, so the original conflict error is still thrown whether
            // or not the sync succeeded.
            if (error.isVersionConflict) {
                runCatching { sync() }
            }
            throw ServerStoreException(
                if (error.code == ServerErrorCode.NETWORK) {
                    // Only the message is replaced, and the NETWORK code is kept, so callers can
                    // still branch on the code.
                    error.copy(message = "인터넷이 연결되면 고칠 수 있어요.")
                } else {
                    error
                },
            )
        }
    }

    /**
     * Builds a NOT_FOUND error without calling the server, for a record that is already deleted.
     */
    private fun gone(): ServerStoreException =
        ServerStoreException(ServerError(ServerErrorCode.NOT_FOUND, "이미 지워진 기록이에요."))

    /**
     * The "media_quota" reason is checked first and is never retryable, whatever its code.
     */
    companion object {
        // 다시 보내도 될 만한 오류인지 가른다.
        fun isRetryable(error: ServerError): Boolean = when (error.reason) {
            "media_quota" -> false
            else -> isRetryableByCode(error)
        }

        private fun isRetryableByCode(error: ServerError): Boolean = when (error.code) {
            // Client-side refusals are final. CONFLICT is retryable only when it carries no
            // reason, so CONFLICT with any reason returns false. NETWORK and all other codes
            // return true.
            ServerErrorCode.BAD_REQUEST, ServerErrorCode.FORBIDDEN, ServerErrorCode.NOT_FOUND,
            -> false
            ServerErrorCode.CONFLICT -> error.reason == null
            else -> true
        }

        /** 로컬 파일의 MIME 타입 — 확장자로 고른다. */
        fun contentTypeOf(file: File): String = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
    }

    /** 한 번의 전송이 어떻게 끝났는지. */
    private sealed interface SendResult {
        /**
         * Refused keeps the server error for the caller, while Retry and Sent carry no data.
         */
        data class Refused(val error: ServerError) : SendResult
        data object Retry : SendResult
        data object Sent : SendResult
    }

}
