/*
 * Wraps the view model's calendar day-click callback as a LocalDate lambda.
 */
package com.velnerio.feature.inventory.ui.list

import java.time.LocalDate

internal inline fun CalendarDayClickHandler(
    viewModel: InventoryListViewModel,
): (LocalDate) -> Unit = { viewModel.onCalendarDayClick(it) }
