/*
 * Undoes saved records only where later edits left them unchanged, then deletes scan files that no
 * row still references.
 */
package com.velnerio.feature.inventory.data

import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.UndoOutcome

/** 批量删除仍未被后续编辑改过的记录，并清理不再被引用的扫描图。 */
internal suspend fun InventoryRepository.deleteUnchangedRecordsOnIo(saved: List<InventoryRecord>): UndoOutcome {
    if (saved.isEmpty()) return UndoOutcome(0, 0, 0)
    val outcome = dao.deleteUnchangedRecordsAndStock(saved, clock())
    // This list is read after the DAO call so it reflects the deletion. A failed read gives an
    // empty list.
    val allImagePaths = runCatching { dao.allImagePaths() }.getOrDefault(emptyList())
    // The paths of all saved records are checked, including records the DAO kept. The match
    // against allImagePaths decides which files are deleted.
    saved.map { it.imagePath }.distinct().filter { path ->
        isUnreferencedScan(path, allImagePaths)
    }.forEach { path ->
        storage.delete(path)
    }
    return outcome
}
