/*
 * Deletes a batch of records and their stock, then removes scan files that no remaining row uses.
 * The returned count comes only from the DAO, so file cleanup never changes it.
 */
package com.velnerio.feature.inventory.data

/**
 * 批量删除多条记录：先收集即将删除的扫描图路径，
 * 再调用 [InventoryDao.deleteRecordsAndStock] 删除记录，
 * 之后对没被其它记录引用的图片清理文件。空集直接 return 0。
 */
internal suspend fun InventoryRepository.deleteRecordsOnIo(ids: Collection<Long>): Int {
    if (ids.isEmpty()) return 0

    // 删除前收集有扫描图的记录路径（删除后就查不到了）
    val imagePathsToCheck = ids.mapNotNull { id ->
        dao.getById(id)?.record?.imagePath
    }

    val deleted = dao.deleteRecordsAndStock(
        ids,
        clock(),
    )

    // 删除后清理未被引用的图片文件；读取失败时按空列表处理
    val allImagePaths = runCatching { dao.allImagePaths() }.getOrDefault(emptyList())
    // distinct() checks a shared path once: two deleted records with the same scan lead to at most
    // one storage.delete call.
    imagePathsToCheck.distinct().filter { path ->
        isUnreferencedScan(path, allImagePaths)
    }.forEach { path ->
        storage.delete(path)
    }

    return deleted
}
