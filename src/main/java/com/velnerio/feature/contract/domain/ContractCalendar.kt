package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * 월간 캘린더 상태를 만든다.
 */
object ContractCalendar {

    /**
     * [contracts]를 [chosenMonth]의 월간 캘린더로 묶는다.
     *
     * [chosenDay]가 같은 달이면 그대로 이어 받고, 아니면 기본 날(오늘이 이 달이면 오늘, 아니면
     * 이 달의 마지막 계약일, 아무것도 없으면 1일)로 잡는다.
     */
    fun build(
        contracts: List<ContractRecord>,
        chosenMonth: YearMonth?,
        chosenDay: LocalDate?,
        zone: ZoneId = ZoneId.systemDefault(),
        today: LocalDate = LocalDate.now(zone),
    ): ContractCalendarState {
        val chosen = monthOrCurrent(chosenMonth, today)

        val inMonth = contracts.filter { YearMonth.from(it.effectiveDate(zone)) == chosen }
        // Sorting before groupBy keeps each day's records newest first, since groupBy preserves
        // encounter order.
        val byDay = inMonth
            .sortedWith(ContractRecord.newestFirst)
            .groupBy { it.effectiveDate(zone) }
            .mapValues { (day, records) -> ContractDay(day, records) }

        val day = selectedDay(chosen, chosenDay, today, byDay.keys)

        return ContractCalendarState(
            month = chosen,
            selectedDay = day,
            days = byDay,
            monthCount = inMonth.size,
            monthAmount = inMonth.sumOf { it.amount ?: 0L },
            monthWithoutAmount = inMonth.count { it.amount == null },
        )
    }

    /** [month]이 있으면 그대로, 없으면 [today]의 달. */
    fun monthOrCurrent(month: YearMonth?, today: LocalDate): YearMonth =
        month ?: YearMonth.from(today)

    /**
     * 선택된 날: 같은 달의 [chosenDay]가 있으면 그대로, 아니면 달의 기본 날.
     */
    fun selectedDay(
        month: YearMonth,
        chosenDay: LocalDate?,
        today: LocalDate,
        daysWithContracts: Set<LocalDate>,
    ): LocalDate {
        // A chosen day from another month is dropped, not moved into this month.
        if (chosenDay != null && YearMonth.from(chosenDay) == month) return chosenDay
        return defaultDay(month, today, daysWithContracts)
    }

    /**
     * 월의 기본 날: 오늘이 이 달이면 오늘, 아니면 이 달의 마지막 계약일, 아무것도 없으면 1일.
     *
     * [daysWithContracts]는 계약이 있는 날이다.
     */
    fun defaultDay(
        month: YearMonth,
        today: LocalDate,
        daysWithContracts: Set<LocalDate>,
    ): LocalDate {
        // Today is used even when it has no contracts.
        if (YearMonth.from(today) == month) return today
        return daysWithContracts
            .filter { YearMonth.from(it) == month }
            .maxOrNull()
            ?: month.atDay(1)
    }

    /**
     * 탭을 눌렀을 때 그 날로 옮긴다 — 탭은 언제나 "그 날로"다.
     */
    fun afterTap(current: LocalDate?, tapped: LocalDate): LocalDate = tapped

    /**
     * 값에서 숫자만 모아 `yyyyMM`으로 [YearMonth]를 푼다. 비었거나 엉터리면 null.
     */
    fun parseMonth(raw: String?): YearMonth? {
        // Non-digits are dropped, so "2024-05" and "2024/05" both give 202405, while "2024-5"
        // leaves five digits and returns null.
        val digits = raw?.trim()?.filter { it.isDigit() } ?: return null
        if (digits.length != 6) return null
        val year = digits.substring(0, 4).toIntOrNull() ?: return null
        val month = digits.substring(4, 6).toIntOrNull() ?: return null
        // This is checked here because YearMonth.of throws on a month outside 1..12.
        if (year !in 1900..2999 || month !in 1..12) return null
        return YearMonth.of(year, month)
    }

    /**
     * `yyyy-MM-dd` 값을 푼다. 비었거나 엉터리면 null.
     */
    fun parseDay(raw: String?): LocalDate? {
        val text = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // LocalDate.parse throws on text not in ISO yyyy-MM-dd form, and that becomes null.
        return runCatching { LocalDate.parse(text) }.getOrNull()
    }
}
