package com.velnerio.feature.inventory.model

/**
 * [quantity] of record [recordId]'s [line], tied to stock row [rowId], which
 * may be null.
 */
data class StockLink(
    val recordId: Long,
    val rowId: Long?,
    val line: StockLineId,
    val quantity: Double,
)
