package com.velnerio.core.ui.components

import com.velnerio.core.common.KoreanFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * 캘린더 그리드 수학 (순수 함수).
 *
 * - 1일의 요일로 1일이 오는 칸까지 빈 칸(null) 채움.
 * - 마지막 주는 7칸이 되도록 빈 칸으로 패딩.
 */
object CalendarMath {

    /** 셀 목록 초기 용량 (최대 6주 × 7일). */
    private const val GRID_CELLS = 42

    /** 주 시작 요일 = 일요일. */
    val weekdayLabels = listOf("일", "월", "화", "수", "목", "금", "토")

    /**
     * [month]의 주 단위 그리드(7열). null = 빈 칸, LocalDate = 해당 날짜.
     */
    fun weeks(month: YearMonth): List<List<LocalDate?>> {
        val firstDow = month.atDay(1).dayOfWeek
        // DayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so modulo 7 turns Sunday into 0 and
        // starts the grid on Sunday. A month beginning on Wednesday gets 3 blanks.
        val blanks = leadingBlanks(firstDow)
        val cells = ArrayList<LocalDate?>(GRID_CELLS)
        repeat(blanks) { cells += null }
        for (d in 1..month.lengthOfMonth()) cells += month.atDay(d)
        // 마지막 주를 빈 칸으로 채워 7의 배수로 맞춤
        while (cells.size % 7 != 0) cells += null
        // At most 6 blanks plus 31 days makes 37 cells, padded to 42. Every month therefore fills
        // 4 to 6 rows of exactly 7 cells.
        return cells.chunked(7)
    }

    /** DayOfWeek → 일요일 시작 기준 앞 빈 칸 수(0=일 … 6=토). */
    fun leadingBlanks(firstDay: DayOfWeek): Int = firstDay.value % 7

    /** 두 월 사이 개월 수 (to - from). */
    fun monthsBetween(from: YearMonth, to: YearMonth): Int =
        ChronoUnit.MONTHS.between(from, to).toInt()

    /** [first]로부터 [index]개월 뒤의 월. */
    fun monthAt(first: YearMonth, index: Int): YearMonth = first.plusMonths(index.toLong())

    /** [month]를 [min]..[max] 범위로 클램프. */
    fun clamp(month: YearMonth, min: YearMonth, max: YearMonth): YearMonth = when {
        month < min -> min
        month > max -> max
        else -> month
    }

    /** 접근성 음성 라벨: "7월 15일 월요일". */
    fun spokenDate(date: LocalDate): String =
        "${date.monthValue}월 ${date.dayOfMonth}일 ${KoreanFormat.dayOfWeek(date.dayOfWeek)}요일"

    /** 월 헤더 제목. */
    fun monthTitle(month: YearMonth): String = KoreanFormat.yearMonth(month.year, month.monthValue)
}
