/*
 * Deletes files directly in a directory whose absolute paths are not in the keep set.
 */
package com.velnerio.feature.contract.server

import java.io.File

/** 删除 [dir] 里的所有文件，[keepAll] 里的文件除外。 */
internal suspend fun deleteServerScans(dir: File, keepAll: Set<String>): Result<Unit?> = runCatching {
    // Subdirectories are skipped, and a null listing deletes nothing.
    dir.listFiles()?.filter { it.isFile && it.absolutePath !in keepAll }?.forEach { it.delete() }
}
