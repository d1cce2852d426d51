package com.velnerio.feature.inventory.ui.list

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.PeriodFilter
import java.time.LocalDate
import java.time.YearMonth

/**
 * The inputs the screen folds into one snapshot. Bundled instead of handing six
 * values to a function in the same order — near-identical parameters swapped in
 * silence would compile fine and corrupt the snapshot.
 */
internal data class ListInputs(
    val query: String,
    val period: PeriodFilter,
    val category: InventoryCategory?,
    val view: InventoryView,
    val month: YearMonth?,
    val day: LocalDate?,
)
