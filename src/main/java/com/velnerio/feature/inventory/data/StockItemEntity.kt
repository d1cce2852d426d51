package com.velnerio.feature.inventory.data

import java.time.LocalDate

/**
 * Stock-master row, identified by [category] + [nameKey].
 *
 * [nameKey] holds the identity used for lookup. [name] stores the display name.
 */
data class StockItemEntity(
    val id: Long = 0,
    val category: String,
    /** Lookup key. */
    val nameKey: String,
    /** Display name. */
    val name: String,
    val quantity: Double,
    /** Unit enum name. */
    val unit: String,
    val lastInDate: LocalDate?,
    val updatedAt: Long,
)
