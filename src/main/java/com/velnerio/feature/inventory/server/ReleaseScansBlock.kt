package com.velnerio.feature.inventory.server

import com.velnerio.core.scan.ServerScanCleanup
import java.io.File

/** Deletes the cached scan photos for the given path under the given directory. */
class ReleaseScansBlock(
    private val path: String,
    private val dir: File,
) {
    /**
     * Returns whatever ServerScanCleanup.delete reports, unchanged.
     */
    suspend operator fun invoke(): Boolean = ServerScanCleanup.delete(path, dir)
}
