package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import java.time.LocalDate

/** 계약서에서 읽은 날짜 문자열을 날짜로 되읽는 일. */
object ContractDates {

    /** 오늘보다 이만큼 넘게 뒤의 날짜는 미래로 보고 받아들이지 않는다(연도 추측 시엔 한 해 앞당긴다). */
    private const val FUTURE_TOLERANCE_DAYS = 31L

    /** 이보다 오래된 날짜는 받아들이지 않는다. */
    private const val MAX_AGE_YEARS = 10L

    /** 연도 없이 적힌 "월/일" 꼴. */
    private val monthDay = Regex("""(\d{1,2})\s*(?:월|[./-])\s*(\d{1,2})""")

    fun parse(text: String?, today: LocalDate = LocalDate.now()): LocalDate? =
        read(text, today)?.date

    /**
     * [text] 를 날짜로 읽는다.  연도가 빠졌거나 잘린 값이면 [today] 기준으로 연도를 추측하고
     * [Reading.yearGuessed] 를 켠다.
     */
    fun read(text: String?, today: LocalDate = LocalDate.now()): Reading? {
        if (text.isNullOrBlank()) return null
        val numbers = Regex("\\d+").findAll(text).map { it.value }.toList()
        // 세 자리만 남은 "20x" 연도는 믿지 않고 월·일만 쓴다.
        if (numbers.size >= 3 && numbers[0].length == 3 && numbers[0].startsWith("20")) {
            // The second and third number groups become month and day, so "202.3.15" reads as
            // March 15 with a guessed year.
            return guessYear(numbers[1].toIntOrNull(), numbers[2].toIntOrNull(), today)
        }
        val date = KoreanFormat.parseDate(text)
        if (date != null) {
            // A full date outside 2000 to 2099 gives null instead of falling through to month/day
            // guessing.
            return if (date.year in 2000 until 2100) Reading(date, false) else null
        }
        // Any other count of number groups, such as a lone day, gives null.
        if (numbers.size != 2) return null
        val match = monthDay.find(text) ?: return null
        return guessYear(match.groupValues[1].toIntOrNull(), match.groupValues[2].toIntOrNull(), today)
    }

    /**
     * Both bounds are inclusive: exactly 31 days ahead or exactly 10 years back still passes.
     */
    fun isPlausible(date: LocalDate, today: LocalDate = LocalDate.now()): Boolean =
        !date.isAfter(today.plusDays(FUTURE_TOLERANCE_DAYS)) &&
            !date.isBefore(today.minusYears(MAX_AGE_YEARS))

    /** 올해로 날짜를 만들고, 너무 먼 미래면 한 해 앞당긴다.  없는 날짜면 null. */
    private fun guessYear(month: Int?, day: Int?, today: LocalDate): Reading? {
        if (month == null || day == null) return null
        // An impossible day, such as 2/30 or 2/29 outside a leap year, makes LocalDate.of throw
        // and gives null.
        val date = runCatching { LocalDate.of(today.year, month, day) }.getOrNull() ?: return null
        // With today 2024-01-10, "12/25" builds 2024-12-25, which is past 2024-02-10, so it
        // becomes 2023-12-25.
        val adjusted = if (date.isAfter(today.plusDays(FUTURE_TOLERANCE_DAYS))) date.minusYears(1L) else date
        return Reading(adjusted, true)
    }

    /** 읽은 날짜.  [yearGuessed] 는 연도를 추측해 채웠을 때 true. */
    data class Reading(val date: LocalDate, val yearGuessed: Boolean)
}
