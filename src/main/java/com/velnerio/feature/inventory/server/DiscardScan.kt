package com.velnerio.feature.inventory.server

import com.velnerio.core.common.ScanStorage
import java.io.File

/**
 * Best-effort delete of a discarded scan's files (the original and its `_clean` sibling). Returns
 * the result of deleting the `_clean` file, or null when its path is the original's. Never throws —
 * a missing or locked file isn't a hard error.
 */
private fun discardScan(imagePath: String): Result<Boolean?> {
    runCatching { File(imagePath).delete() /* best-effort: a missing or locked file is not an error */ }
    return runCatching {
        // The sibling is derived from the path alone, so it is tried even when the original's
        // delete failed.
        val clean = ScanStorage.cleanFileOf(File(imagePath))
        // Raw path strings are compared, so null means cleanFileOf returned the same path.
        if (clean.path != imagePath) clean.delete() else null
    }
}
