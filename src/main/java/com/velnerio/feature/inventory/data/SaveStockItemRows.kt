/*
 * Writes a stock item row inside a transaction the caller has already opened. A lookup by
 * category, name key and unit decides the outcome: insert, merge, update, duplicate or not found.
 * The key, unit and quantity must already be normalized, as saveStockItemInTransaction does before
 * calling this.
 */
package com.velnerio.feature.inventory.data

import com.velnerio.feature.inventory.model.StockItem

/**
 * 트랜잭션 안에서 재고 품목 행을 저장합니다. 새 품목은 같은 줄이 이미 있으면 수량을 합치고,
 * 기존 품목은 같은 줄에 다른 품목이 있으면 중복으로 돌려줍니다.
 */
internal suspend fun InventoryRepository.saveStockItemRows(
    item: StockItem,
    key: String,
    unit: String,
    quantity: Double,
    now: Long,
    name: String,
): StockSaveResult {
    val similar = dao.stockByRow(item.category.name, key, unit)
    if (item.id == 0L) {
        // 같은 품목이 없으면 새로 추가합니다.
        if (similar == null) {
            val created = StockItemEntity(
                category = item.category.name,
                nameKey = key,
                name = name,
                quantity = quantity,
                unit = unit,
                lastInDate = null,
                updatedAt = now,
            )
            return StockSaveResult.Saved(created.copy(id = dao.insertStock(created)).toDomain())
        }
        // Quantities add up, so a line holding 3 plus a new item of 2 becomes 5. The existing name
        // and id are kept.
        val merged = similar.copy(quantity = similar.quantity + quantity, updatedAt = now)
        dao.updateStock(merged)
        return StockSaveResult.Merged(merged.toDomain())
    }
    val existing = dao.stockById(item.id) ?: return StockSaveResult.NotFound
    // Moving an edited item onto a line that another row already owns is refused rather than
    // merged.
    if (similar != null && similar.id != existing.id) {
        return StockSaveResult.Duplicate(similar.toDomain())
    }
    // The copy keeps the row's id and lastInDate.
    val updated = existing.copy(
        category = item.category.name,
        nameKey = key,
        name = name,
        quantity = quantity,
        unit = unit,
        updatedAt = now,
    )
    dao.updateStock(updated)
    return StockSaveResult.Saved(updated.toDomain())
}
