/*
 * Normalizes a stock item and then runs the row lookup and write in a single Room transaction.
 */
package com.velnerio.feature.inventory.data

import androidx.room.withTransaction
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockText

/** 재고 품목의 이름·수량·단위를 정규화하고 검증한 뒤 저장합니다. */
internal suspend fun InventoryRepository.saveStockItemInTransaction(item: StockItem): StockSaveResult {
    val name = ItemsText.cleanName(item.name)
    if (name.isEmpty()) return StockSaveResult.InvalidName
    val key = StockText.key(name)
    // A NaN or infinite quantity becomes 0.0, and a negative one is clamped, so -2 becomes 0.0.
    val quantity = if (item.quantity.isFinite()) item.quantity.coerceAtLeast(0.0) else 0.0
    val unit = ItemsText.unitOrDefault(item.unit)
    // The timestamp is read once, before the transaction starts.
    val now = clock()
    // 조회와 갱신을 한 트랜잭션으로 묶습니다.
    return database.withTransaction { saveStockItemRows(item, key, unit, quantity, now, name) }
}
