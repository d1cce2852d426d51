package com.velnerio.feature.inventory.ui.list

import java.time.LocalDate
import java.time.YearMonth

object CalendarSelection {
    /**
     * 이 달의 선택 날짜를 계산한다.
     *
     * - 명시된 [explicit] 날짜가 현재 달에 속하면 그대로 유지
     * - 현재 달이 오늘의 달이면 오늘
     * - 그 외 달은 결정적 rule: 로드된 달에 기록이 있으면 **가장 최근 기록 날짜**, 없으면 1일
     */
    fun day(
        explicit: LocalDate?,
        month: YearMonth,
        today: LocalDate,
        daysWithRecords: Collection<LocalDate>,
    ): LocalDate = when {
        // An explicit day is kept only inside the shown month; a day from another month falls
        // through.
        explicit != null && YearMonth.from(explicit) == month -> explicit
        // Today is chosen even when it has no records.
        month == YearMonth.from(today) -> today
        else -> daysWithRecords.filter { YearMonth.from(it) == month }
            .maxByOrNull { it.toEpochDay() }
            ?: month.atDay(1)
    }
}
