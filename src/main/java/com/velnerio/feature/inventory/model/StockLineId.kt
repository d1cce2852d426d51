package com.velnerio.feature.inventory.model

/**
 * Identity of one stock line: category + key + unit.
 */
data class StockLineId(
    val category: InventoryCategory,
    val key: String,
    val unit: String,
) {
    /** True when the unit is the generic 개. */
    val generic: Boolean get() = unit == "개"
}
