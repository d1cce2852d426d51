package com.velnerio.feature.inventory.export

import com.velnerio.feature.inventory.model.InventoryCategory
import java.time.LocalDate

/** 一张小票一行。 */
data class OverviewRow(
    val date: LocalDate?,
    val category: InventoryCategory,
    val totalAmount: Long?,
    val summary: String,
    val itemCount: Int,
)
