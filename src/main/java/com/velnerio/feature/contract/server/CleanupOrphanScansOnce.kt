/*
 * Deletes plain files in a directory that are older than the cutoff, unless their absolute path is
 * kept.
 */
package com.velnerio.feature.contract.server

import java.io.File

/** 扫 [dir]，删掉 [cutoff] 之前最后修改、且不在 [keep] 里的文件。 */
internal suspend fun cleanupOrphanScansOnce(dir: File, cutoff: Long, keep: Set<String>): Result<Unit?> = runCatching {
    // A null listing, such as for a missing directory, deletes nothing and still succeeds.
    dir.listFiles()?.filter { f ->
        f.isFile && f.lastModified() < cutoff && f.absolutePath !in keep
    }?.forEach { f -> f.delete() }
}
