package com.velnerio.core.scan

import com.velnerio.core.common.ScanStorage
import java.io.File

/**
 * Deletes a server-mode photo's original and its clean thumbnail twin.
 * Scoped to files sitting directly in a server-mode folder only.
 */
object ServerScanCleanup {

    fun filesToDelete(
        path: String?,
        serverScanDir: File?,
    ): List<File> {
        if (path.isNullOrBlank() || serverScanDir == null || !ScanStorage.isServerModeDir(serverScanDir)) {
            return emptyList()
        }
        val original = File(path).absoluteFile
        // Only direct children qualify, because the parent must equal the folder exactly; nested
        // files are left alone.
        if (original.parentFile?.absolutePath != serverScanDir.absoluteFile.absolutePath) {
            return emptyList()
        }
        val clean = ScanStorage.cleanFileOf(original)
        return buildList {
            add(original)
            // The twin is skipped when it resolves to the original's own path, avoiding a
            // duplicate entry.
            if (clean.absolutePath != original.absolutePath) add(clean)
        }
    }

    /** Best-effort; never throws. Returns whether the original is gone. */
    fun delete(path: String?, serverScanDir: File?): Boolean {
        val files = filesToDelete(path, serverScanDir)
        if (files.isEmpty()) return false
        files.forEach { runCatching { it.delete() } }
        // Success is judged on the first entry, the original; a leftover clean file does not
        // affect it.
        return !files.first().exists()
    }
}
