package com.velnerio.feature.inventory.data

/**
 * Links an intake record ([recordId]) to a stock row ([rowId]) together with a snapshot of
 * the row's category, key, unit and quantity.
 */
data class StockLinkEntity(
    val id: Long = 0,
    val recordId: Long,
    val rowId: Long?,
    val category: String,
    val nameKey: String,
    val unit: String,
    val quantity: Double,
)
