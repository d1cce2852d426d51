package com.velnerio.feature.inventory.model

import java.time.LocalDate

/**
 * One stock row: category + key identify the item, [unit] the form its
 * [quantity] is counted in.
 */
data class StockItem(
    val id: Long = 0L,
    val category: InventoryCategory,
    val key: String,
    val name: String,
    val quantity: Double,
    /** The unit of this row's quantity; 개 is the generic unit. */
    val unit: String,
    val lastInDate: LocalDate? = null,
    val updatedAt: Long = 0L,
) {

    /** The formatted quantity followed by the unit. */
    val quantityText: String get() = ItemsText.quantityText(quantity) + unit

    /** This row's identity: category, key and unit. */
    val rowId: StockRowId get() = StockRowId(category, key, unit)
}
