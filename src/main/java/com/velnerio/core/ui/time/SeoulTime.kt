package com.velnerio.core.ui.time

import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * **서울(Asia/Seoul) 고정** 날짜/시간 유틸.
 *
 * epoch millis 와의 변환은 [dateTime] / [startOfDay] 가 담당한다.
 *
 * 요일은 현지화된 한국어 문자열을 쓰지 않고 ISO 번호(1=월 … 7=일)로 다룬다.
 * 표시용 요일 이름이 필요할 때만 [weekdayName] 으로 한국어 표기를 얻는다.
 */
object SeoulTime {

    val zone: TimeZone = TimeZone.of("Asia/Seoul")

    private val weekdayNames = listOf("월", "화", "수", "목", "금", "토", "일")

    // ── 변환 ─────────────────────────────────────────────────────────
    fun dateTime(epochMillis: Long): LocalDateTime =
        Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(zone)

    fun date(epochMillis: Long): LocalDate = dateTime(epochMillis).date

    /** "YYYY-MM-DD" 형식의 날짜 키. */
    fun dateKey(epochMillis: Long): String = date(epochMillis).toString()

    fun startOfDay(date: LocalDate): Long =
        date.atStartOfDayIn(zone).toEpochMilliseconds()

    /** [date] 의 [hour]:[minute](KST) 를 epoch millis 로. */
    fun at(date: LocalDate, hour: Int, minute: Int = 0): Long =
        LocalDateTime(date.year, date.monthNumber, date.dayOfMonth, hour, minute)
            .toInstant(zone).toEpochMilliseconds()

    /** [date] 의 자정부터 [minutes] 분 뒤. */
    fun atMinutes(date: LocalDate, minutes: Int): Long =
        startOfDay(date) + minutes * 60_000L

    // ── 날짜 산술 ────────────────────────────────────────────────────
    /** "2026-05-21" → LocalDate, 실패 시 null. */
    fun parseDate(key: String): LocalDate? =
        runCatching { LocalDate.parse(key) }.getOrNull()

    /**
     * A negative days value moves backward; weekStart relies on this, so Sunday (7) steps back 6
     * days to Monday.
     */
    fun plusDays(date: LocalDate, days: Int): LocalDate =
        date.plus(DatePeriod(days = days))

    /** ISO 요일 번호 1(월)~7(일). */
    fun weekdayNumber(date: LocalDate): Int = date.dayOfWeek.isoDayNumber

    /** 현지화 의존 없는 한국어 요일 약칭. */
    fun weekdayName(date: LocalDate): String = weekdayNames[weekdayNumber(date) - 1]

    /**
     * Out-of-range numbers are clamped instead of throwing: 0 or less gives 월, and 8 or more gives
     * 일.
     */
    fun weekdayName(number: Int): String = weekdayNames[(number - 1).coerceIn(0, 6)]

    /** [date] 가 속한 주의 월요일. */
    fun weekStart(date: LocalDate): LocalDate =
        plusDays(date, -(weekdayNumber(date) - 1))

    // ── 포맷 ─────────────────────────────────────────────────────────
    fun dayLabel(date: LocalDate): String = "${date.monthNumber}월 ${date.dayOfMonth}일(${weekdayName(date)})"

    fun shortDate(date: LocalDate): String = "${date.monthNumber}월 ${date.dayOfMonth}일"

    /** "오후 2:30" 형식. */
    fun timeLabel(epochMillis: Long): String {
        val dt = dateTime(epochMillis)
        return timeLabel(dt.hour, dt.minute)
    }

    fun timeLabel(hour: Int, minute: Int): String {
        val period = if (hour < 12) "오전" else "오후"
        // Midnight and noon both show 12: hour 0 gives 오전 12 and hour 12 gives 오후 12, while 14:05
        // gives 오후 2:05.
        val h12 = (hour % 12).let { if (it == 0) 12 else it }
        val mm = minute.toString().padStart(2, '0')
        return "$period $h12:$mm"
    }

    /** 자정 기준 '하루 중 N분' 표시. */
    fun minutesLabel(minutes: Int): String = timeLabel((minutes / 60) % 24, minutes % 60)

    fun dayAndTime(epochMillis: Long): String =
        "${dayLabel(date(epochMillis))} ${timeLabel(epochMillis)}"

    /** 같은 오전/오후면 종료 시각에서 오전/오후 표시를 생략한다. */
    fun timeRange(startMillis: Long, endMillis: Long): String {
        val start = dateTime(startMillis)
        val end = dateTime(endMillis)
        // Only the hour halves are compared. substringAfter(' ') relies on timeLabel putting
        // exactly one space after 오전/오후, so 9:00 to 11:30 gives "오전 9:00 ~ 11:30".
        val sameHalf = (start.hour < 12) == (end.hour < 12)
        return if (sameHalf) {
            "${timeLabel(startMillis)} ~ ${timeLabel(endMillis).substringAfter(' ')}"
        } else {
            "${timeLabel(startMillis)} ~ ${timeLabel(endMillis)}"
        }
    }

    /** 날짜 구분 라벨(오늘/어제/날짜). */
    fun chatDay(epochMillis: Long, nowMillis: Long): String {
        val d = date(epochMillis)
        val today = date(nowMillis)
        return when {
            d == today -> "오늘"
            d == plusDays(today, -1) -> "어제"
            // The year is added only when it differs from the year of nowMillis.
            d.year != today.year -> "${d.year}년 ${dayLabel(d)}"
            else -> dayLabel(d)
        }
    }

    /** 상대 시각 라벨. */
    fun relative(epochMillis: Long, nowMillis: Long): String {
        val diff = nowMillis - epochMillis
        val d = date(epochMillis)
        val today = date(nowMillis)
        return when {
            // A negative diff, meaning a time later than now, also falls here and shows 방금.
            diff < 60_000L -> "방금"
            // Minutes are shown only on the same calendar day: an event at 23:55 checked at 00:10
            // falls through to 어제.
            diff < 3_600_000L && d == today -> "${diff / 60_000L}분 전"
            d == today -> timeLabel(epochMillis)
            d == plusDays(today, -1) -> "어제"
            d.year == today.year -> shortDate(d)
            else -> "${d.year}년 ${shortDate(d)}"
        }
    }

    /** 1시간 미만은 분, 그 이상은 시간·분, 하루 이상은 일·시간. */
    fun duration(millis: Long): String {
        // Negative input clamps to 0분. For example, 90,000,000 ms is 1500 minutes, which gives 1일
        // 1시간; leftover minutes are dropped once days > 0.
        val totalMinutes = (millis / 60_000L).coerceAtLeast(0L)
        val days = totalMinutes / (60 * 24)
        val hours = (totalMinutes / 60) % 24
        val minutes = totalMinutes % 60
        return when {
            days > 0 -> if (hours > 0) "${days}일 ${hours}시간" else "${days}일"
            hours > 0 -> if (minutes > 0) "${hours}시간 ${minutes}분" else "${hours}시간"
            else -> "${minutes}분"
        }
    }

    /** [from] 부터 [count] 일. */
    fun days(from: LocalDate, count: Int): List<LocalDate> =
        (0 until count).map { plusDays(from, it) }

    /** ISO 요일 번호(1~7). */
    fun isoNumber(day: DayOfWeek): Int = day.isoDayNumber
}
