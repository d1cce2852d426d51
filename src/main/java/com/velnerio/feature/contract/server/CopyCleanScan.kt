/*
 * Copies a clean scan to the original's clean-file location when no file is there yet.
 */
package com.velnerio.feature.contract.server

import com.velnerio.core.common.ScanStorage
import java.io.File

/** 若 [original] 的 [ScanStorage.cleanFileOf] 路径上还没有文件，就把 [clean] 复制过去。 */
internal suspend fun copyCleanScan(original: File, clean: File): Result<Unit> = runCatching {
    val sibling = ScanStorage.cleanFileOf(original)
    // Comparing against the original keeps a same-path result from overwriting the original
    // itself.
    if (sibling != original && !sibling.isFile) {
        clean.copyTo(sibling, overwrite = true)
    }
}
