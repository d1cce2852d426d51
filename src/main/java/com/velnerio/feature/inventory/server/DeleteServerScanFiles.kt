package com.velnerio.feature.inventory.server

import com.velnerio.core.common.ScanStorage
import java.io.File

/**
 * Best-effort delete of server-side scan files by [paths]: each original and its `_clean` sibling
 * ([ScanStorage.cleanFileOf]). Only paths under [scansDir] are touched — the protected-path guard.
 */
private fun deleteServerScanFiles(paths: List<String>, scansDir: String) {
    // Paths are made absolute before the prefix check, so relative inputs resolve against the
    // working directory.
    paths.map { File(it) }.filter { it.absolutePath.startsWith(scansDir) }.forEach { f ->
        runCatching { f.delete() }
        // A separate runCatching still tries the sibling when the original's delete fails; it is
        // skipped when the sibling maps to itself.
        runCatching { ScanStorage.cleanFileOf(f).takeIf { it != f }?.delete() }
    }
}
