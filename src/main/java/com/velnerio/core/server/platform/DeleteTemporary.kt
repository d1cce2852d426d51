package com.velnerio.core.server.platform

import java.io.File

/** [temporary] 의 파일을 모두 삭제한다 (각 삭제 실패는 무시). */
internal fun deleteTemporary(temporary: List<File>) {
    // Each delete is guarded, so one failure never stops the rest.
    temporary.forEach { entry -> runCatching { entry.delete() } }
}
