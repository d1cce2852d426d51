/*
 * Holds calendar layout constants, weekend colors and the allowed month range, plus helpers that
 * turn a won amount into a short 만/억 label or a count into a label.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.theme.FlexColors
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.roundToLong

object FlexCalendarDefaults {

    val cellHeight = 54.dp
    val dayCircle = 32.dp
    const val MaxDots = 3

    val cardPadding = PaddingValues(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 12.dp)

    val sundayColor = FlexColors.red500
    val saturdayColor = FlexColors.blue500

    val minMonth: YearMonth = YearMonth.of(2000, 1)

    fun maxMonth(today: LocalDate = LocalDate.now()): YearMonth = YearMonth.from(today).plusYears(5)

    fun compactAmount(won: Long): String {
        // Negative amounts are formatted by magnitude and given a leading minus sign.
        if (won < 0) return "-${compactAmount(-won)}"
        return when {
            won < 10_000L -> KoreanFormat.number(won)
            won < 100_000L -> "${oneDecimal(won, 10_000L)}만"
            won < 100_000_000L -> {
                val man = roundDiv(won, 10_000L)
                // Rounding can reach 10,000만, e.g. 99,995,000 rounds to 10,000, so that case is
                // shown in 억 instead and gives 1억.
                if (man >= 10_000L) "${oneDecimal(won, 100_000_000L)}억"
                else "${KoreanFormat.number(man)}만"
            }
            // Below 10억 one decimal is kept, e.g. 123,456,789 gives 1.2억.
            won / 100_000_000.0 < 10.0 -> "${oneDecimal(won, 100_000_000L)}억"
            else -> "${KoreanFormat.number(roundDiv(won, 100_000_000L))}억"
        }
    }

    /**
     * Returns null for zero or negative counts, so no label is shown.
     */
    fun countLabel(count: Int, unit: String = "건"): String? = count.takeIf { it > 0 }?.let { "$it$unit" }

    private fun roundDiv(value: Long, unit: Long): Long = (value + unit / 2) / unit

    private fun oneDecimal(value: Long, unit: Long): String {
        val scaled = (value * 10.0 / unit).roundToLong()
        val whole = scaled / 10
        val frac = scaled % 10
        return if (frac == 0L) KoreanFormat.number(whole) else "${KoreanFormat.number(whole)}.$frac"
    }
}
