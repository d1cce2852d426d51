package com.velnerio.core.server.platform

import java.io.File

/** [smaller] 가 실파일이고 길이가 1 이상 [limit] 이하인가. */
internal fun fitsWithinLimit(
    smaller: File,
    limit: Long,
): Boolean {
    if (!smaller.isFile) return false
    val length = smaller.length()
    // Empty files never fit. With a limit below 1, nothing fits.
    return length in 1L..limit
}
