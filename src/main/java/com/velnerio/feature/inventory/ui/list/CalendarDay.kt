/*
 * Groups a date with a record count, a total amount and a list of categories.
 */
package com.velnerio.feature.inventory.ui.list

import com.velnerio.feature.inventory.model.InventoryCategory
import java.time.LocalDate

data class CalendarDay(
    val date: LocalDate,
    val count: Int,
    val totalAmount: Long,
    val categories: List<InventoryCategory>,
)
