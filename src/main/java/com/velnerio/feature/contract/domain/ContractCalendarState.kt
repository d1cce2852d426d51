package com.velnerio.feature.contract.domain

import java.time.LocalDate
import java.time.YearMonth

/** 계약 달력 한 달치의 뷰 상태. */
data class ContractCalendarState(
    val month: YearMonth,
    val selectedDay: LocalDate = month.atDay(1),
    val days: Map<LocalDate, ContractDay> = emptyMap(),
    /** 이 달 계약 건수. */
    val monthCount: Int = 0,
    /** 이 달 금액 합계. */
    val monthAmount: Long = 0L,
    /** 이 달 금액 정보가 빠진 계약 수. */
    val monthWithoutAmount: Int = 0,
) {
    /** 선택한 날짜의 계약 기록. 계약이 없는 날이면 빈 기록. */
    val selected: ContractDay
        get() = days[selectedDay] ?: ContractDay(selectedDay, emptyList())

    /** [date] 칸의 계약 수.  계약이 없는 날은 0. */
    fun countOn(date: LocalDate): Int = days[date]?.count ?: 0

    /**
     * empty() passes no contract days to defaultDay, so the chosen day depends only on month and
     * today; days stays empty, so selected yields an empty ContractDay.
     */
    companion object {
        /** [ContractCalendar.defaultDay] 로 고른 날을 선택해 둔 빈 달력. */
        fun empty(month: YearMonth, today: LocalDate = LocalDate.now()): ContractCalendarState =
            ContractCalendarState(month = month, selectedDay = ContractCalendar.defaultDay(month, today, emptySet()))
    }
}
