/*
 * Formats amounts, quantities, dates and phone numbers as Korean display text, and parses loosely
 * typed amount and date text back into values. Number formatters are built on each call, while the
 * date patterns are immutable shared constants. The parsers return null rather than throw on blank
 * or unusable input. Phone display and amount parsing both strip separators before they match on
 * length or unit characters.
 */
package com.velnerio.core.common

import kotlin.math.roundToLong
import java.text.DecimalFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** 한국식 돈·날짜·숫자 포매팅 및 입력 파싱. */
object KoreanFormat {
    /**
     * A fresh DecimalFormat is built on each call because DecimalFormat is not thread-safe.
     */
    private fun grouping(): DecimalFormat = DecimalFormat("#,##0")
    /**
     * Up to two fraction digits are kept and trailing zeros are dropped, so 1234.5 gives "1,234.5"
     * and 2.0 gives "2".
     */
    private fun decimal(): DecimalFormat = DecimalFormat("#,##0.##")

    /** 1234567 → "1,234,567" */
    fun number(value: Long): String = grouping().format(value)

    /** 1,234,567원 */
    fun won(amount: Long?): String = if (amount == null) "-" else "${number(amount)}원"

    /** 수량: 정수면 소수점 없이, 소수면 둘째자리까지 ("2", "1.5", "0.75") */
    fun quantity(value: Double): String = decimal().format(value)

    /** 2026-07-25 */
    fun date(date: LocalDate?): String = date?.format(ISO_DATE) ?: "-"

    /** 2026년 7월 25일 (토) — 한국식 표기 */
    fun dateLong(date: LocalDate): String {
        val dow = dayOfWeek(date.dayOfWeek)
        return "${date.year}년 ${date.monthValue}월 ${date.dayOfMonth}일 ($dow)"
    }

    /** 7월 25일 */
    fun monthDay(date: LocalDate): String = "${date.monthValue}월 ${date.dayOfMonth}일"

    /** 2026년 7월 */
    fun yearMonth(year: Int, month: Int): String = "${year}년 ${month}월"

    /** 2026-07-25 18:40 */
    fun dateTime(value: LocalDateTime): String = value.format(DATE_TIME)

    fun dayOfWeek(d: DayOfWeek): String = when (d) {
        DayOfWeek.MONDAY -> "월"
        DayOfWeek.TUESDAY -> "화"
        DayOfWeek.WEDNESDAY -> "수"
        DayOfWeek.THURSDAY -> "목"
        DayOfWeek.FRIDAY -> "금"
        DayOfWeek.SATURDAY -> "토"
        DayOfWeek.SUNDAY -> "일"
    }

    /**
     * 키보드로 입력된 금액 문자열을 원 단위 Long으로 파싱.
     * "1,234,000" → 1234000, "150만" → 1500000, "2만 300" → 20300
     */
    fun parseAmount(text: String?): Long? {
        if (text.isNullOrBlank()) return null
        // Spaces and commas are removed first, so "2만 300" is matched as "2만300".
        val sanitized = text.replace(" ", "").replace(",", "")
        // 만/천 단위 처리 — "만"과 "천" 모두 지원 ("20만", "20천", "2만 300")
        if (sanitized.contains('만') || sanitized.contains('천')) {
            // A decimal counts ("2.5만" is 25,000), and 천 right before 만 multiplies it ("5천만").
            val manPart = Regex("""(\d+(?:\.\d+)?)(천)?만""").find(sanitized)?.let { m ->
                m.groupValues[1].toDoubleOrNull()?.times(if (m.groupValues[2].isEmpty()) 10_000.0 else 10_000_000.0)
            }
            // The lookahead stops the 천 in "5천만" from counting twice. For "1만5천", manPart gives
            // 10,000 and this part adds 5 × 1,000, for 15,000.
            val cheonPart = Regex("""(\d+(?:\.\d+)?)천(?!만)""").find(sanitized)?.groupValues?.get(1)?.toDoubleOrNull()
            // Digits after the last unit, with an optional 원, are added as plain won: "2만300" adds
            // 300 to 20,000.
            val rest =
                Regex("""(?:만|천)(\d+)(?:원)?$""").find(sanitized)?.groupValues?.get(1)
                    ?.toLongOrNull()
                    ?: 0L
            val base = ((manPart ?: 0.0) + (cheonPart ?: 0.0) * 1_000.0).roundToLong() + rest
            // A unit with no number before it, as in "만원", leaves both parts null, so parsing
            // falls through to the digit filter.
            if (manPart != null || cheonPart != null) return base
        }
        val digits = sanitized.filter(Char::isDigit)
        // Taking at most 15 digits keeps the value inside Long range, and text with no digits
        // gives null.
        return digits.take(15).toLongOrNull()
    }

    /** 자유 텍스트에서 날짜 추출: "2026-07-25", "26.07.25", "20260725" 등 */
    fun parseDate(text: String?): LocalDate? {
        if (text.isNullOrBlank()) return null
        val cleaned = text.trim()
        // ISO 먼저
        runCatching { return LocalDate.parse(cleaned.take(10), ISO_DATE) }
        // Digit runs are read whatever the separator, so "26.07.25" yields 26, 07 and 25; only the
        // first three runs are used.
        val numbers = Regex("""\d+""").findAll(cleaned).map { it.value }.toList()
        return try {
            when {
                numbers.size >= 3 -> {
                    val y = numbers[0].toInt()
                    // 두 자리 연도: 70 미만은 2000년대, 나머지는 1900년대
                    val year = if (numbers[0].length <= 2) y + (if (y < 70) 2000 else 1900) else y
                    LocalDate.of(year, numbers[1].toInt(), numbers[2].toInt())
                }
                // "20260725" splits as yyyyMMdd into 2026-07-25.
                numbers.size == 1 && numbers[0].length == 8 -> {
                    val s = numbers[0]
                    LocalDate.of(s.substring(0, 4).toInt(), s.substring(4, 6).toInt(), s.substring(6, 8).toInt())
                }
                // Six digits are read as yyMMdd with the same century rule: "260725" gives
                // 2026-07-25.
                numbers.size == 1 && numbers[0].length == 6 -> {
                    val s = numbers[0]
                    val yy = s.substring(0, 2).toInt()
                    val y = yy + (if (yy < 70) 2000 else 1900)
                    LocalDate.of(y, s.substring(2, 4).toInt(), s.substring(4, 6).toInt())
                }
                else -> null
            }
        } catch (e: Exception) {
            // An impossible month or day makes LocalDate.of throw, and an over-long digit run
            // fails toInt; both cases end as null.
            null
        }
    }

    /** 전화번호 정규화: 숫자만 추출 ("010-1234-5678" → "01012345678") */
    fun normalizePhone(raw: String?): String = (raw ?: "").filter(Char::isDigit)

    /** 표시용 전화번호: 01012345678 → 010-1234-5678, 0212345678 → 02-1234-5678 */
    fun phone(raw: String?): String {
        val d = normalizePhone(raw)
        return when {
            d.length == 11 && d.startsWith("01") ->
                "${d.substring(0, 3)}-${d.substring(3, 7)}-${d.substring(7)}"
            // This is checked before the general ten-digit case, so 02 numbers split 2-4-4 instead
            // of 3-3-4.
            d.length == 10 && d.startsWith("02") ->
                "${d.substring(0, 2)}-${d.substring(2, 6)}-${d.substring(6)}"
            d.length == 10 ->
                "${d.substring(0, 3)}-${d.substring(3, 6)}-${d.substring(6)}"
            d.length == 9 && d.startsWith("02") ->
                "${d.substring(0, 2)}-${d.substring(2, 5)}-${d.substring(5)}"
            // Eight digits split 4-4. Any other length returns the trimmed original text rather
            // than the digits, and null becomes an empty string.
            d.length == 8 -> "${d.substring(0, 4)}-${d.substring(4)}"
            else -> raw?.trim().orEmpty()
        }
    }

    private val ISO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
}
