package com.velnerio.core.server.platform

import com.velnerio.core.server.MediaSpec
import java.io.File

/**
 * [original]/[clean]/[thumb] 을 [FileMediaClient.cacheCopy] 로 best-effort 복사한다.
 * 실패는 무시하며, thumb 복사 결과(thumb 이 없으면 null)를 반환한다.
 */
internal fun sendCopies(
    client: FileMediaClient,
    spec: MediaSpec,
    original: File,
    clean: File?,
    thumb: File?,
): Result<Unit>? {
    // Each copy is guarded on its own, so a failed original or clean copy still lets the later
    // copies run.
    runCatching { client.cacheCopy(spec.id, "original", original) }
    if (clean != null) {
        runCatching { client.cacheCopy(spec.id, "clean", clean) }
    }
    // Only the thumb outcome reaches the caller. Null means no thumb was given.
    return if (thumb != null) {
        runCatching { client.cacheCopy(spec.id, "thumb", thumb) }
    } else {
        null
    }
}
