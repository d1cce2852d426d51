package com.velnerio.feature.inventory.server

import java.io.File

/**
 * Deletes scan files under [dir] that are older than [cutoff] (epoch ms) and whose absolute path is
 * not in [keep]. A no-op when [dir] can't be listed.
 */
private fun cleanupOrphanScans(dir: File, cutoff: Long, keep: Set<String>): Result<Unit?> = runCatching {
    // Only files strictly older than the cutoff are removed; subdirectories are skipped and failed
    // deletes are ignored.
    dir.listFiles()?.filter { it.isFile && it.lastModified() < cutoff && it.absolutePath !in keep }
        ?.forEach { it.delete() }
}
