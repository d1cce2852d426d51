package com.velnerio.feature.inventory.model

import com.velnerio.core.common.KoreanFormat
import java.time.YearMonth

/** Records falling in one calendar month, with that month's totals. */
data class MonthSection(
    val month: YearMonth,
    val records: List<InventoryRecord>,
    val totals: InventoryTotals
) {
    /**
     * YearMonth's ISO text makes this distinct for each month.
     */
    val key: String get() = "month-$month"
    /** Localized year-month title. */
    val title: String get() = KoreanFormat.yearMonth(month.year, month.monthValue)
}
