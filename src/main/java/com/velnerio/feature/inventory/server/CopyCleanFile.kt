package com.velnerio.feature.inventory.server

import com.velnerio.core.common.ScanStorage
import java.io.File

/**
 * Copies [clean] onto the `_clean` sibling of [original] ([File.copyTo] with overwrite). No-ops when
 * [original] has no distinct clean sibling or that sibling already exists.
 */
internal fun copyCleanFile(original: File, clean: File): Result<Unit> = runCatching {
    val cleanTarget = ScanStorage.cleanFileOf(original)
    // When the target equals the original there is no distinct sibling, and copying would
    // overwrite the original itself.
    if (cleanTarget != original && !cleanTarget.isFile) clean.copyTo(cleanTarget, overwrite = true)
}
