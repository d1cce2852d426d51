package com.velnerio.feature.inventory.model

import java.time.LocalDate

/**
 * The primary values of a record. [category] defaults to [InventoryCategory.DEFAULT] so
 * callers that don't set one carry forward unchanged.
 */
data class DraftValues(
    val date: LocalDate?,
    val amount: Long?,
    val itemsText: String,
    val category: InventoryCategory = InventoryCategory.DEFAULT,
)
