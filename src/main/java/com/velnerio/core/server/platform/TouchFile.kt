package com.velnerio.core.server.platform

import java.io.File

/** [target] 의 mtime 을 client 의 clock 으로 설정 (best-effort). */
internal fun touchFile(client: FileMediaClient, target: File): Result<Boolean> =
    runCatching { target.setLastModified(client.clock()) }
