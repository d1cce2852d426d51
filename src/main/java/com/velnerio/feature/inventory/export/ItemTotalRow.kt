/*
 * Export row totalling one item within its category, with unit and receipt count.
 */
package com.velnerio.feature.inventory.export

import com.velnerio.feature.inventory.model.InventoryCategory

data class ItemTotalRow(
    val category: InventoryCategory,
    val name: String,
    /** 该品项在该品类下的数量合计，可为空。 */
    val totalQuantity: Double?,
    val unit: String,
    val receiptCount: Int,
)
