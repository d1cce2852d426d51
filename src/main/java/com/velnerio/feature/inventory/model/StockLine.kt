package com.velnerio.feature.inventory.model

/**
 * A counted quantity of one item; 개 is the generic unit.
 */
data class StockLine(
    val category: InventoryCategory,
    val key: String,
    val name: String,
    val quantity: Double,
    val unit: String,
) {
    /** Like [StockLineId.generic]: true when the unit is the generic 개. */
    val generic: Boolean get() = unit == "개"
}
