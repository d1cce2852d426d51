/*
 * Turns the inventory view's chosen period into a concrete date range, a short chip label, a
 * longer description and a file-name tag, each computed against a caller-supplied today. Custom
 * periods store their two dates as given but read them through first and last, so the start and
 * end can arrive in either order. All is the only case with no range. Its description instead
 * comes from the records passed in.
 */
package com.velnerio.feature.inventory.model

import com.velnerio.core.common.KoreanFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The period the inventory view shows. "All" means no date restriction. */
sealed interface PeriodFilter {
    data object ThisMonth : PeriodFilter
    data object LastMonth : PeriodFilter
    data object ThisYear : PeriodFilter
    /**
     * Custom(5 March, 1 March) yields first = 1 March and last = 5 March, so the range, labels and
     * tags all stay ordered.
     */
    data class Custom(val start: LocalDate, val end: LocalDate) : PeriodFilter {
        val first: LocalDate get() = if (start.isAfter(end)) end else start
        val last: LocalDate get() = if (start.isAfter(end)) start else end
    }
    data object All : PeriodFilter

    /**
     * Null means no date restriction. ThisYear spans 1 January through 31 December of today's
     * year.
     */
    fun range(today: LocalDate): DateRange? = when (this) {
        All -> null
        ThisMonth -> DateRange.month(YearMonth.from(today))
        // minusMonths rolls back across the year, so a January today gives December of the
        // previous year.
        LastMonth -> DateRange.month(YearMonth.from(today).minusMonths(1))
        ThisYear -> DateRange(LocalDate.of(today.year, 1, 1), LocalDate.of(today.year, 12, 31))
        is Custom -> DateRange(first, last)
    }

    /** Short label for the filter chip. */
    fun chipLabel(today: LocalDate): String = when (this) {
        All -> "전체"
        ThisMonth -> "이번 달"
        LastMonth -> "지난 달"
        ThisYear -> "올해"
        is Custom -> shortRange(first, last, today)
    }

    /** Longer human-readable description of the period. */
    fun describe(
        today: LocalDate,
        records: List<InventoryRecord> = emptyList(),
        zone: ZoneId = ZoneId.systemDefault()
    ): String = when (this) {
        ThisMonth -> KoreanFormat.yearMonth(today.year, today.monthValue)
        LastMonth -> {
            val ym = YearMonth.from(today).minusMonths(1)
            KoreanFormat.yearMonth(ym.year, ym.monthValue)
        }
        ThisYear -> "${today.year}년"
        is Custom -> "${KoreanFormat.date(first)} ~ ${KoreanFormat.date(last)}"
        All -> {
            // The span runs from the earliest to the latest effective date in zone. With no
            // records, min and max are null, and the text omits the range.
            val dates = records.map { it.effectiveDate(zone) }
            val min = dates.minByOrNull { it.toEpochDay() }
            val max = dates.maxByOrNull { it.toEpochDay() }
            if (min == null || max == null) "전체 기간"
            else "전체 기간 (${KoreanFormat.date(min)} ~ ${KoreanFormat.date(max)})"
        }
    }

    /** Tag for use in file names. */
    fun fileTag(today: LocalDate): String = when (this) {
        ThisMonth -> YearMonth.from(today).format(YEAR_MONTH)
        LastMonth -> YearMonth.from(today).minusMonths(1).format(YEAR_MONTH)
        ThisYear -> "${today.year}"
        is Custom -> "${first.format(COMPACT)}-${last.format(COMPACT)}"
        // The tag carries today's date because All has no range of its own to name.
        All -> "전체_${today.format(COMPACT)}"
    }

    companion object {
        /**
         * The getter builds a new list on each access. Custom is left out because it needs dates.
         */
        val presets: List<PeriodFilter>
            get() = listOf(ThisMonth, LastMonth, ThisYear, All)

        private val YEAR_MONTH = DateTimeFormatter.ofPattern("yyyy-MM")
        private val COMPACT = DateTimeFormatter.ofPattern("yyyyMMdd")

        internal fun shortRange(start: LocalDate, end: LocalDate, today: LocalDate): String {
            // The year is omitted for dates in the current year.
            fun fmt(d: LocalDate) = if (d.year == today.year) {
                "${d.monthValue}.${d.dayOfMonth}"
            } else {
                "${d.year}.${d.monthValue}.${d.dayOfMonth}"
            }
            // Equal dates give a single date. A range within today's year reads like 3.1 – 3.15,
            // without year prefixes.
            return if (start == end) fmt(start) else "${fmt(start)} – ${fmt(end)}"
        }
    }
}
