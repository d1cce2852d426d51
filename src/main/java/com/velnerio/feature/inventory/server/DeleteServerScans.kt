package com.velnerio.feature.inventory.server

import java.io.File

/**
 * Deletes server-side scan files under [dir] whose absolute path is not in [keepAll]. A no-op when
 * [dir] can't be listed.
 */
private fun deleteServerScans(dir: File, keepAll: Set<String>): Result<Unit?> = runCatching {
    // Unlike cleanupOrphanScans there is no age cutoff: every file not kept goes, however recent.
    dir.listFiles()?.filter { it.isFile && it.absolutePath !in keepAll }?.forEach { it.delete() }
}
