/*
 * Keeps contract entries, each pairing a local id with a wire contract and its pending-send state,
 * and turns them into records carrying a sync state or into outbox rows for a user. Scan files are
 * deleted through the cleanup helper when it lists targets, otherwise directly along with their
 * clean copy. Edit results are unwrapped so that errors become exceptions, with a reload first on
 * a version conflict. The companion builds the create and patch JSON bodies from one shared field
 * writer.
 */
package com.velnerio.feature.contract.server

import com.velnerio.core.common.ScanStorage
import com.velnerio.core.scan.ServerScanCleanup
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.ServerStoreException
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractStore
import com.velnerio.feature.contract.data.ContractSyncState
import java.io.File
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ServerContractStore(
    private val serviceFactory: () -> ContractApiService?,
    private val scanDir: () -> File? = { null },
    private val outbox: OutboxDao? = null,
    private val scope: CoroutineScope? = null,
    private val userId: () -> String? = { null },
    network: StateFlow<Boolean?>? = null,
) : ContractStore {

  // originPath defaults to localImagePath, so it holds the first path unless set explicitly; a
  // non-null failMessage is what toRecord reads as a failed send.
  private data class Entry(
      val localId: Long,
      val wire: WireContract,
      val localImagePath: String? = null,
      val pending: Boolean = false,
      /** 대기열 복원용: 원본 경로 + 서버 scanId + 사진 전송 여부. */
      val originPath: String? = localImagePath,
      val scanId: String? = null,
      val photoUploaded: Boolean = false,
      val failMessage: String? = null,
  )

  /** 스캔 파일 삭제 — clean 사본도 함께. [ServerScanCleanup] 유틸 경유. */
  private suspend fun deleteScan(path: String): Serializable =
    withContext(Dispatchers.IO) {
      val dir = scanDir()
      /**
       * When the helper lists any files for this path and directory, its delete result becomes the
       * block's value and the fallback below is skipped.
       */
      if (ServerScanCleanup.filesToDelete(path, dir).isNotEmpty()) return@withContext ServerScanCleanup.delete(path, dir)
      // 정리 대상이 없으면 파일과 그 clean 사본을 직접 삭제.
      runCatching { File(path).delete() }
      runCatching {
        // The clean copy is deleted only when its path differs from the original, so the same file
        // is not deleted twice; runCatching keeps any delete failure from propagating.
        ScanStorage.cleanFileOf(File(path)).takeIf { it.path != path }?.delete()
      }
    }

  /** 수정 응답 공통 처리 — 버전 충돌이면 최신을 재조회한 뒤 던진다. */
  private suspend fun <T> orThrowForEdit(result: ServerResult<T>): T =
    when (result) {
      is ServerResult.Ok -> result.value
      is ServerResult.Err -> {
        // A reload failure here is swallowed so that the original edit error is still what gets
        // thrown.
        if (result.error.isVersionConflict) runCatching { load() }
        throw ServerStoreException(
          when (result.error.code) {
            // Only network errors get a replacement message, through copy, which keeps the other
            // fields; other codes are thrown unchanged.
            ServerErrorCode.NETWORK ->
              result.error.copy(message = "인터넷이 연결되면 고칠 수 있어요.")
            else -> result.error
          },
        )
      }
    }

  private fun gone(): ServerStoreException = ServerStoreException(com.velnerio.core.server.ServerError(com.velnerio.core.server.ServerErrorCode.NOT_FOUND, "이미 지워진 계약서예요."))

  private fun Entry.toRecord(): ContractRecord {
    // 대기 중이 아니면 null, 실패 메시지가 있으면 FAILED, 그 외에는 SENDING.
    val syncState = when {
      !pending -> null
      failMessage != null -> ContractSyncState.FAILED
      else -> ContractSyncState.SENDING
    }
    // syncState replaces whatever the mapping set. For example, pending=true with failMessage="x"
    // gives FAILED, while pending=false gives null even when failMessage is set.
    return ContractWireMapping.toRecord(localId, wire, localImagePath).copy(syncState = syncState)
  }

  // localImagePath becomes queuePath; localId and originPath are not carried into the outbox row.
  private fun Entry.toOutbox(userId: String): OutboxContract = OutboxContract(
    userId = userId,
    wire = wire,
    queuePath = localImagePath,
    scanId = scanId,
    photoUploaded = photoUploaded,
    failMessage = failMessage,
  )

  /** 재전송 1건의 결과. */
  private sealed interface SendResult {
    data object Sent : SendResult
    // Refused carries the server's error for a rejected send, while Retry carries none.
    data class Refused(val error: com.velnerio.core.server.ServerError) : SendResult
    data object Retry : SendResult
  }

  companion object {
    /** 확장자 → MIME. 그 외 확장자는 image/jpeg. */
    fun contentTypeOf(file: File): String =
      when (file.extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
      }

    /** 생성 본문 — id, 공통 필드, 선택 필드, scanId. */
    fun createBody(wire: WireContract, scanId: String?): JsonObject = buildJsonObject {
      // The id is written only in the create body, because the shared fields writer never writes
      // it.
      put("id", wire.id)
      fields(wire)
      wire.photoId?.let { put("photoId", it) }
      wire.aiModel?.let { put("aiModel", it) }
      wire.rawAiJson?.let { put("rawAiJson", it) }
      // Optional create fields are left out entirely when null rather than written as JSON null.
      if (scanId != null) put("scanId", scanId)
    }

    /** 수정 본문 — version 과 공통 필드. */
    fun patchBody(version: Long, record: ContractRecord): JsonObject = buildJsonObject {
      put("version", version)
      // The body holds only version and the common fields, with no id.
      fields(record.toWire("", null))
    }

    private fun kotlinx.serialization.json.JsonObjectBuilder.fields(wire: WireContract) {
      put("name", wire.name)
      put("phone", wire.phone)
      putJsonArray("joinRoutes") { wire.joinRoutes.forEach { add(JsonPrimitive(it)) } }
      // Nullable common fields are written as explicit JSON null instead of being omitted.
      put("joinRouteOther", wire.joinRouteOther?.let { JsonPrimitive(it) } ?: JsonNull)
      putJsonArray("paymentMethods") { wire.paymentMethods.forEach { add(JsonPrimitive(it)) } }
      putJsonObject("paymentAmounts") { wire.paymentAmounts.forEach { (k, v) -> put(k, v) } }
      put("notes", wire.notes)
      put("amount", wire.amount?.let { JsonPrimitive(it) } ?: JsonNull)
      put("contractDate", wire.contractDate?.let { JsonPrimitive(it) } ?: JsonNull)
      put("edited", wire.edited)
      // needsCheck is always sent as an empty array, whatever the wire contract holds.
      putJsonArray("needsCheck") {}
    }
  }
}
