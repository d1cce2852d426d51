/*
 * Adapts the view model's month-change callback into a lambda taking a YearMonth.
 */
package com.velnerio.feature.inventory.ui.list

import java.time.YearMonth

internal inline fun CalendarMonthChangeHandler(
    viewModel: InventoryListViewModel,
): (YearMonth) -> Unit = { viewModel.onCalendarMonthChange(it) }
