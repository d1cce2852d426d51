/*
 * Deletes the file of an abandoned scan when no stored record refers to it. Null or blank paths
 * are ignored.
 */
package com.velnerio.feature.inventory.data

/** 删除放弃保存的扫描图（若不再被任何记录引用），避免留下孤儿文件。 */
internal suspend fun InventoryRepository.discardScanOnIo(imagePath: String?) {
    if (imagePath.isNullOrBlank()) return
    val allImagePaths = runCatching { dao.allImagePaths() }.getOrDefault(emptyList())
    if (isUnreferencedScan(imagePath, allImagePaths)) storage.delete(imagePath)
}
