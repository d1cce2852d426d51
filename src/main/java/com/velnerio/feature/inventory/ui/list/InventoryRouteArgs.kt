package com.velnerio.feature.inventory.ui.list

import com.velnerio.core.common.KoreanFormat
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.PeriodFilter
import java.time.DateTimeException
import java.time.LocalDate
import java.time.YearMonth

/**
 * Parses the list route's raw nav arguments into the view model's values.
 *
 * An absent, malformed, or unknown argument yields null rather than an
 * exception, so a bad deep link cannot take the screen down.
 *
 * Periods travel as two closed dates rather than one opaque string, and a pair
 * decodes only into a range that is not inverted.
 */
object InventoryRouteArgs {
    /** Longest deep-linked query the screen will accept. */
    const val MAX_QUERY = 40

    /** Start of a range that was given only an end date. */
    private val OPEN_START = LocalDate.of(2000, 1, 1)

    /**
     * Both dates present → the period between them, order-insensitive, never
     * inverted. Only a start → up to [today] (or the start itself if later).
     * Only an end → from [OPEN_START]. Neither → null, meaning the period was
     * left unspecified.
     */
    fun period(dateFrom: String?, dateTo: String?, today: LocalDate): PeriodFilter? {
        val from = date(dateFrom)
        val to = date(dateTo)
        // Only a start means the range ends today, or on the start itself when it lies after
        // today, so it is never inverted.
        if (from != null && to == null) return PeriodFilter.Custom(from, if (from.isAfter(today)) from else today)
        // Only an end means the range starts at OPEN_START; an end before OPEN_START collapses the
        // range to that single day.
        if (from == null && to != null) return PeriodFilter.Custom(if (OPEN_START.isAfter(to)) to else OPEN_START, to)
        // Reached only when both dates are null, which includes both failing to parse.
        if (from == null || to == null) return null
        // Swapped by a caller is still a request for that range — the other
        // order has exactly one reading, so nothing is lost by decoding it.
        val (lo, hi) = if (from.isAfter(to)) to to from else from to to
        return PeriodFilter.Custom(lo, hi)
    }

    /**
     * Blank means "no search", and so does whitespace. Cut to [MAX_QUERY]
     * characters.
     */
    fun query(raw: String?): String? = raw?.trim()?.take(MAX_QUERY)?.trim()?.takeIf { it.isNotEmpty() }

    /** `0L` is what "nav arguments are always non-null" produces for "absent". */
    fun selection(recordId: Long): Long? = recordId.takeIf { it > 0L }

    fun date(raw: String?): LocalDate? = KoreanFormat.parseDate(raw)

    fun category(raw: String?): InventoryCategory? = InventoryCategory.parse(raw)

    /**
     * Matching is trimmed and case-insensitive, and each view also accepts a Korean word.
     */
    fun view(raw: String?): InventoryView? = when (raw?.trim()?.lowercase()) {
        "list", "목록" -> InventoryView.LIST
        "calendar", "cal", "달력" -> InventoryView.CALENDAR
        else -> null
    }

    /**
     * The month named by [month], else the month of [day]; a month that cannot
     * exist is answered with "no override", not a crash.
     */
    fun month(month: String?, day: String?): YearMonth? =
        yearMonth(month) ?: date(day)?.let(YearMonth::from)

    /**
     * `2025-01` and a generous "영수증 2025 년 1 월" both name a month: any
     * text with exactly two numbers, the first of four digits.
     */
    fun yearMonth(raw: String?): YearMonth? {
        val text = raw?.trim()?.ifEmpty { null } ?: return null
        // A full date first, then a year and month number.
        date(text)?.let { return YearMonth.from(it) }
        // Digit runs in order, with leading zeros kept so the year's length can be checked: "영수증
        // 2025 년 1 월" gives "2025" and "1".
        val digits = Regex("""\d+""").findAll(text).map { it.value }.toList()
        // Three numbers, one number, or a two-digit year is rejected rather than guessed.
        if (digits.size != 2 || digits[0].length != 4) return null
        return try {
            // A month number of 0 or 13 throws DateTimeException, which is answered with null.
            YearMonth.of(digits[0].toInt(), digits[1].toIntOrNull() ?: return null)
        } catch (_: DateTimeException) {
            null
        }
    }
}
