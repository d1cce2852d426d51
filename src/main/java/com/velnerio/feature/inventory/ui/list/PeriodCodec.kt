package com.velnerio.feature.inventory.ui.list

import com.velnerio.feature.inventory.model.PeriodFilter
import java.time.LocalDate

/**
 * [PeriodFilter] as one string, the shape navigation arguments carry.
 *
 * A custom range is `custom:<yyyy-MM-dd>:<yyyy-MM-dd>`.
 */
internal object PeriodCodec {

    /**
     * Custom dates print through LocalDate.toString, the ISO form that LocalDate.parse reads back
     * in custom().
     */
    fun encode(period: PeriodFilter): String = when (period) {
        PeriodFilter.All -> ALL
        PeriodFilter.ThisMonth -> THIS_MONTH
        PeriodFilter.LastMonth -> LAST_MONTH
        PeriodFilter.ThisYear -> THIS_YEAR
        is PeriodFilter.Custom -> "$CUSTOM:${period.start}:${period.end}"
    }

    /** Missing or unrecognised tokens read as "all". */
    fun decode(raw: String?): PeriodFilter = when (raw) {
        null, ALL -> PeriodFilter.All
        THIS_MONTH -> PeriodFilter.ThisMonth
        LAST_MONTH -> PeriodFilter.LastMonth
        THIS_YEAR -> PeriodFilter.ThisYear
        else -> custom(raw) ?: PeriodFilter.All
    }

    private fun custom(raw: String): PeriodFilter.Custom? {
        val parts = raw.split(':')
        // ISO dates hold no colon, so a valid token splits into exactly three parts.
        if (parts.size != 3 || parts[0] != CUSTOM) return null
        // A date that does not parse means no custom range.
        val start = runCatching { LocalDate.parse(parts[1]) }.getOrNull() ?: return null
        val end = runCatching { LocalDate.parse(parts[2]) }.getOrNull() ?: return null
        // Start and end are kept in the order written.
        return PeriodFilter.Custom(start, end)
    }

    /**
     * These strings travel in nav arguments, so renaming one makes tokens encoded earlier decode
     * as All.
     */
    private const val ALL = "all"
    private const val THIS_MONTH = "this_month"
    private const val LAST_MONTH = "last_month"
    private const val THIS_YEAR = "this_year"
    private const val CUSTOM = "custom"
}
