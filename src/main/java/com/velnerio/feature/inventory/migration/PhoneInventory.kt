package com.velnerio.feature.inventory.migration

import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockLink

/**
 * 폰 DB에서 읽어 온 재고 기록·재고 품목·연결 묶음([InventoryMigrationSource]가 채우고
 * [InventoryMigrationBuilder]가 받아요).
 */
data class PhoneInventory(
    val records: List<InventoryRecord>,
    val stock: List<StockItem>,
    val links: List<StockLink>,
)
