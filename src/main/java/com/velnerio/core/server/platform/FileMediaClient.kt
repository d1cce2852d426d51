package com.velnerio.core.server.platform

import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MediaCreateBody
import com.velnerio.core.server.MediaEnvelope
import com.velnerio.core.server.MediaInfo
import com.velnerio.core.server.MediaLimits
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 파일 기반 [MediaClient] 구현 — 업로드(크기 가드·축소 재시도), 다운로드, 로컬 캐시.
 *
 * 변이: 가변 컬렉션([HashMap] mutex 맵) + [AtomicBoolean] [pruned] 만. 다운로드는 키별 Mutex 로 직렬화.
 */
class FileMediaClient(
    private val client: ServerClient,
    private val cacheDir: File,
    private val shrink: (suspend (File, Long) -> File?)? = null,
    internal val clock: () -> Long = CurrentTimeMillis,
) : MediaClient {

  /** 키(mediaId/variant)별 다운로드 잠금. */
  private val locks = HashMap<String, Mutex>()

  /** 캐시 정리 세션 1회 가드. */
  private val pruned = AtomicBoolean(false)

  // ─── upload ───────────────────────────────────────────────────────────────

  override suspend fun upload(
    spec: MediaSpec,
    original: File,
    clean: File?,
    thumb: File?,
  ): ServerResult<MediaInfo> {
    var shrunkTemps: List<File>? = null
    val result: ServerResult<MediaInfo> = try {
      // 1) 원본 존재 가드.
      if (!withContext(Dispatchers.IO) { original.isFile }) {
        return ServerResult.Err(localError("올릴 파일을 찾지 못했어요."))
      }
      // 2) 세션당 1회 캐시 정리.
      pruneOnce()

      // The list is published to shrunkTemps before any shrink runs, so the finally block also
      // deletes a shrunk file whose size still fails the limit.
      val temps = ArrayList<File>()
      shrunkTemps = temps

      // 3) 크기 가드 + 4) 축소 재시도 (per-file). 원본·clean 각각 독립.
      val sentOriginal = withinLimit(spec.kind, original, temps) ?: run {
        return ServerResult.Err(localError(tooLargeMessage(spec.kind)))
      }
      val sendClean = clean?.takeIf { withContext(Dispatchers.IO) { it.isFile } }
      // An oversized clean image that cannot be shrunk only drops the clean variant; the upload
      // still goes ahead without it.
      val sentClean = sendClean?.let { withinLimit("image", it, temps) } // clean 도 이미지 8MB 한계.

      // 5) 실제 전송한 원본이 축소본이면 contentType 을 image/jpeg 로 맞추고 가로·세로 정보를 비운다.
      val syncedSpec = if (sentOriginal === original) spec else spec.copy(contentType = JPEG, width = null, height = null)

      // 6) 모든 variant 가 이미 캐시에 있으면 전송 생략, 아니면 POST + (미존재 variant 마다) sha → PUT.
      val cachedAll = isCached(spec.id, "original") &&
        (sentClean == null || isCached(spec.id, "clean")) &&
        (thumb == null || isCached(spec.id, "thumb"))
      val uploaded: ServerResult<MediaInfo>
      if (cachedAll) {
        uploaded = ServerResult.Ok(
          MediaInfo(
            id = spec.id,
            kind = spec.kind,
            purpose = spec.purpose,
            contentType = syncedSpec.contentType,
            hasOriginal = true,
            hasClean = sentClean != null,
            hasThumb = thumb != null,
          ),
        )
      } else {
        uploaded = send(syncedSpec, sentOriginal, sentClean, thumb)
      }
      uploaded
    } finally {
      // 축소 임시 파일 정리 — 성공/실패 모두.
      shrunkTemps?.let { temps -> withContext(Dispatchers.IO) { temps.forEach { it.delete() } } }
    }
    return result
  }

  /** variant 별 크기 가드·축소 재시도. 결과가 진짜 한계 이하일 때만 그 파일, 아니면 null(→ too-large). */
  private suspend fun withinLimit(kind: String, file: File, temps: MutableList<File>): File? {
    // The limits are 50 × 1024 × 1024 = 52,428,800 bytes for video and 8,388,608 bytes for
    // everything else.
    val limit = if (kind == "video") MediaLimits.VIDEO_MAX_BYTES else MediaLimits.IMAGE_MAX_BYTES
    val length = withContext(Dispatchers.IO) { file.length() }
    if (length <= limit) return file
    if (kind == "video") return null // 영상은 축소로 못 줄임.
    val shrinkFn = shrink ?: return null
    val shrunk = shrinkFn(file, limit) ?: return null
    temps.add(shrunk)
    // The shrunk file is recorded before its size is checked, so it is cleaned up even when this
    // returns null.
    return if (withContext(Dispatchers.IO) { shrunk.length() <= limit }) shrunk else null
  }

  /** POST /media → (미존재 variant 마다) sha → PUT. */
  private suspend fun send(
    spec: MediaSpec,
    original: File,
    clean: File?,
    thumb: File?,
  ): ServerResult<MediaInfo> {
    val size = withContext(Dispatchers.IO) { original.length() }
    val sha = sha256Hex(original)
    val body = MediaCreateBody(
      spec.id, spec.kind, spec.purpose, spec.contentType,
      size, sha, spec.width, spec.height, spec.durationMs,
    )
    val bodyJson = serverClientJson.encodeToString(MediaCreateBody.serializer(), body)
    val created = client.request(
      "POST", "/media", body = bodyJson, headers = spec.headers,
      decode = { serverClientJson.decodeFromString<MediaEnvelope>(it).media },
    )
    var media = when (created) {
      is ServerResult.Err -> return created
      is ServerResult.Ok -> created.value
    }
    val toSend = buildList {
      if (!media.hasOriginal) add("original" to original)
      if (clean != null && !media.hasClean) add("clean" to clean)
      if (thumb != null && !media.hasThumb) add("thumb" to thumb)
    }
    for ((variant, file) in toSend) {
      // The original's hash from the POST body is reused rather than reading the file twice.
      val varSha = if (file === original) sha else sha256Hex(file)
      when (val r = putContent(spec, variant, file, varSha)) {
        is ServerResult.Ok -> media = r.value
        is ServerResult.Err -> {
          // original 실패나 bad_status 외 오류는 그대로 반환.
          if (variant == "original" || r.error.reason != "bad_status") return r
          // else: 이 variant 만 건너뜀 (media 그대로, 다음 variant 로).
        }
      }
    }
    // 서버 수락 후 보낸 콘텐츠를 캐시에도 저장 (원본 + 있으면 clean/thumb). best-effort.
    withContext(Dispatchers.IO) {
      // The cache stores the file actually sent, which may be the shrunk one. A failure here never
      // fails the upload.
      runCatching { cacheCopy(spec.id, "original", original) }
      clean?.takeIf { media.hasClean }?.let { runCatching { cacheCopy(spec.id, "clean", it) } }
      thumb?.takeIf { media.hasThumb }?.let { runCatching { cacheCopy(spec.id, "thumb", it) } }
    }
    return ServerResult.Ok(media)
  }

  /** PUT /media/{id}/content?variant=…. 응답 MediaEnvelope 를 MediaInfo 로 디코딩. */
  private suspend fun putContent(
    spec: MediaSpec,
    variant: String,
    file: File,
    sha: String,
  ): ServerResult<MediaInfo> {
    // Thumbnails are always sent as JPEG, whatever the spec says.
    val contentType = if (variant == "thumb") JPEG else spec.contentType
    val source = FileUploadSource(file, contentType)
    val path = "/media/${spec.id}/content"
    val params = mapOf("variant" to variant)
    val headers = spec.headers + mapOf(SHA_HEADER to sha)
    return when (val r = client.upload(path, params, source, headers)) {
      is ServerResult.Err -> r
      is ServerResult.Ok -> try {
        // A body that does not decode is reported as UNKNOWN, even though the upload itself
        // succeeded.
        ServerResult.Ok(serverClientJson.decodeFromString<MediaEnvelope>(r.value).media)
      } catch (_: Exception) {
        ServerResult.Err(ServerError(ServerErrorCode.UNKNOWN, "서버 응답을 읽지 못했어요. 앱을 최신으로 업데이트해 주세요."))
      }
    }
  }

  // ─── file (download) ──────────────────────────────────────────────────────

  override suspend fun file(mediaId: String, variant: String): ServerResult<File> {
    pruneOnce()
    val cached = cacheFile(mediaId, variant)
    // The lock key covers the variant, so different variants of one media download in parallel.
    // Entries are never removed from the map.
    val mutex = lockFor("$mediaId/$variant")
    mutex.lock()
    return try {
      // 캐시 히트: lastModified 를 갱신하고 바로 반환 (재다운로드 없음). 0바이트 파일은 히트 아님.
      if (withContext(Dispatchers.IO) { cached.isFile && cached.length() > 0L }) {
        // Touching the file keeps it from being pruned, because pruning reads lastModified as the
        // last-use time.
        withContext(Dispatchers.IO) { cached.setLastModified(clock()) }
        return ServerResult.Ok(cached)
      }
      // 미스 → 다운로드 → temp → 리네임 (부분 파일이 캐시 히트로 굳는 것 방지).
      val tmp = File(cached.parentFile, "${cached.name}.part")
      val sink = FileDownloadSink(tmp)
      val result = client.download("/media/$mediaId", mapOf("variant" to variant), sink)
      withContext(Dispatchers.IO) {
        sink.close()
        when (val r = result) {
          is ServerResult.Err -> {
            tmp.delete()
            r
          }
          is ServerResult.Ok -> {
            // The old entry is deleted first because File.renameTo can fail when the target
            // exists.
            cached.delete()
            if (tmp.renameTo(cached)) ServerResult.Ok(cached) else {
              tmp.delete()
              ServerResult.Err(
                localError("저장소를 사용할 수 없어요. 여유 공간을 확인하고 다시 시도해 주세요."),
              )
            }
          }
        }
      }
    } finally {
      mutex.unlock()
    }
  }

  /**
   * Trimming a trailing '/' from the base avoids a double slash before /api.
   */
  override fun streamUrl(mediaId: String): String =
    "${client.baseUrl.trim().trimEnd('/')}/api/v1/media/$mediaId?variant=original"

  // ─── clearCache ───────────────────────────────────────────────────────────

  override suspend fun clearCache() {
    // This removes the directory itself. It does not reset the prune guard.
    withContext(Dispatchers.IO) { cacheDir.deleteRecursively() }
  }

  // ─── cache internals ──────────────────────────────────────────────────────

  /** 캐시 정리를 세션 1회만. */
  private suspend fun pruneOnce() {
    // Only the first caller in the session prunes. Later or concurrent callers skip it even if
    // that prune failed.
    if (!pruned.compareAndSet(false, true)) return
    pruneCache()
  }

  /**
   * best-effort 정리: ≥[MAX_CACHE_AGE_MILLIS] 묵은 항목 삭제. `lastModified` 는 캐시 히트마다 갱신되므로
   * "마지막 사용 시각"으로 쓴다.
   */
  internal suspend fun pruneCache() {
    // With clock() at 700,000,000, the cutoff is 95,200,000. Files modified before that count as
    // stale.
    val cutoff = clock() - MAX_CACHE_AGE_MILLIS
    withContext(Dispatchers.IO) {
      runCatching {
        val entries = cacheDir.listFiles() ?: return@runCatching
        for (entry in entries) {
          // 항목(디렉터리 포함) 하위 어디든 최근(≥cutoff) 파일이 하나라도 있으면 보존. 전부 묵었으면 통째 삭제.
          val hasRecent = entry.walkTopDown()
            .filter { it.isFile }
            .any { it.lastModified() >= cutoff }
          // An entry with no files at all, such as an empty directory, has nothing recent and is
          // deleted.
          if (!hasRecent) entry.deleteRecursively()
        }
      }
    }
  }

  private suspend fun isCached(mediaId: String, variant: String): Boolean = withContext(Dispatchers.IO) {
    val f = cacheFile(mediaId, variant)
    f.isFile && f.length() > 0
  }

  /** `cacheDir/<mediaId>/<variant>` — 경로에 안전한 문자만 남긴다. */
  private fun cacheFile(mediaId: String, variant: String): File {
    // Removed characters collapse ids: "a.b" and "ab" share one entry, and an id with no kept
    // characters becomes "_".
    val safeId = mediaId.filter { it.isLetterOrDigit() || it == '-' }.ifEmpty { "_" }
    // An empty or fully stripped variant falls back to the original's file.
    val safeVariant = variant.filter { it.isLetterOrDigit() }.ifEmpty { "original" }
    return File(File(cacheDir, safeId), safeVariant)
  }

  /** 파일을 캐시로 복사 (이미 같은 크기 사본이면 건너뜀). 복사 실패는 예외로 전파된다. */
  internal fun cacheCopy(mediaId: String, variant: String, from: File) {
    val dst = cacheFile(mediaId, variant)
    // Only the size is compared, so a same-sized file with different content is not re-copied.
    if (dst.isFile && dst.length() == from.length()) return
    dst.parentFile?.mkdirs()
    val tmp = File(dst.parentFile, "${dst.name}.part")
    from.copyTo(tmp, overwrite = true)
    dst.delete()
    if (!tmp.renameTo(dst)) {
      // 리네임 실패 — 부분 파일이 남지 않게 tmp 삭제.
      tmp.delete()
    }
  }

  // 키별 Mutex 를 동기화된 맵 접근으로 얻는다.
  @Synchronized
  private fun lockFor(key: String): Mutex = locks.getOrPut(key) { Mutex() }

  internal fun localError(message: String): ServerError =
    ServerError(ServerErrorCode.BAD_REQUEST, message)

  private fun tooLargeMessage(kind: String): String = if (kind == "video") {
    "영상이 너무 커요. 50MB까지 올릴 수 있어요."
  } else {
    "사진이 너무 커요. 8MB까지 올릴 수 있어요."
  }

  companion object {
    /**
     * 7 days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    const val MAX_CACHE_AGE_MILLIS = 604800000L
    const val SHA_HEADER = "x-content-sha256"
    private const val JPEG = "image/jpeg"

    /** 파일 내용의 SHA-256 을 소문자 16진 문자열로. */
    suspend fun sha256Hex(file: File): String = withContext(Dispatchers.IO) {
      val digest = MessageDigest.getInstance("SHA-256")
      file.inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          digest.update(buffer, 0, read)
        }
      }
      // Each byte becomes two lowercase hex digits, giving 64 characters.
      digest.digest().joinToString("") { "%02x".format(it) }
    }
  }
}
