package com.velnerio.feature.inventory.ui.list

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryStats
import com.velnerio.feature.inventory.model.PeriodFilter
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * The whole list screen, folded into one immutable snapshot. A pure function
 * of its inputs, so a unit test can pin it.
 */
internal fun buildListState(
    records: List<InventoryRecord>,
    query: String,
    period: PeriodFilter,
    category: InventoryCategory?,
    view: InventoryView,
    month: YearMonth?,
    day: LocalDate?,
    today: LocalDate,
    zone: ZoneId = ZoneId.systemDefault(),
): InventoryListUiState {
    val thisMonth = YearMonth.from(today)

    // Category only, with no period or query, because the month totals below are counted over this
    // set.
    val inCategory = if (category == null) records else records.filter { it.category == category }

    // Period and query apply to every category; the category narrows afterwards.
    val inPeriod = InventoryStats.filter(records, period, query, today, zone)
    // categoryCounts reads inPeriod rather than this list, so every category keeps its count while
    // one is selected.
    val filtered = if (category == null) inPeriod else inPeriod.filter { it.category == category }

    // An explicit month wins over the selected day's month. With neither, the calendar opens on
    // today's month.
    val displayMonth = month ?: day?.let { YearMonth.from(it) } ?: thisMonth

    // Category and query but no period, so the calendar and day list show every matching record
    // whatever period the list uses.
    val searchedAll = inCategory.filter { InventoryStats.matches(it, query) }

    val mapped = InventoryStats.byDay(searchedAll, displayMonth, zone)
    // A record with no totalAmount adds 0 to its day's sum.
    val calendar: Map<LocalDate, CalendarDay> = mapped.mapValues { (d, recs) ->
        CalendarDay(
            date = d,
            count = recs.size,
            totalAmount = recs.sumOf { r -> r.totalAmount ?: 0L },
            categories = InventoryCategory.entries.filter { c -> recs.any { it.category == c } },
        )
    }

    val activeDay = CalendarSelection.day(
        selection = day,
        displayMonth = displayMonth,
        today = today,
        activeDays = calendar.keys,
    )
    val dayRecords = InventoryStats.sortNewestFirst(
        searchedAll.filter { it.effectiveDate(zone) == activeDay },
        zone,
    )

    return InventoryListUiState(
        isLoading = false,
        totalCount = records.size,
        monthTotals = InventoryStats.monthTotals(inCategory, thisMonth, zone),
        previousMonthTotals = InventoryStats.monthTotals(inCategory, thisMonth.minusMonths(1), zone),
        query = query,
        period = period,
        records = filtered,
        totals = InventoryStats.totals(filtered),
        groups = InventoryStats.groupByMonth(filtered, zone),
        today = today,
        category = category,
        categoryCounts = InventoryStats.categoryCounts(inPeriod),
        periodCount = inPeriod.size,
        view = view,
        displayMonth = displayMonth,
        calendarDays = calendar,
        monthTotals2 = InventoryStats.monthTotals(searchedAll, displayMonth, zone),
        selectedDay = activeDay,
        dayRecords = dayRecords,
    )
}
