/*
 * Sets each scan's and its clean copy's modification time to now, so an earlier lastModified
 * cutoff spares them.
 */
package com.velnerio.feature.contract.server

import com.velnerio.core.common.ScanStorage
import java.io.File

/** 把给定扫描路径及其 clean 副本的 mtime 刷新为 [now]，单个路径失败时忽略。 */
internal suspend fun keepScans(paths: Collection<String>, now: Long) {
    for (p in paths) {
        // Each path has its own runCatching, so one failure does not stop the others.
        runCatching {
            val f = File(p)
            if (f.isFile) f.setLastModified(now)
            // The clean copy is touched even if the original is missing.
            ScanStorage.cleanFileOf(f).let { c -> if (c != f && c.isFile) c.setLastModified(now) }
        }
    }
}
