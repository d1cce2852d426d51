package com.velnerio.feature.inventory.model

import java.time.LocalDate
import java.time.YearMonth

/** 물품관리의 기간 필터. 양 끝 날짜를 포함한다. of()는 시작일이 종료일보다 뒤면 순서를 바로잡는다. */
data class DateRange(val start: LocalDate, val end: LocalDate) {
    /**
     * The constructor does not reorder, so a range built directly with start after end contains no
     * date.
     */
    fun contains(date: LocalDate): Boolean = !date.isBefore(start) && !date.isAfter(end)

    companion object {
        fun of(a: LocalDate, b: LocalDate): DateRange =
            if (a.isAfter(b)) DateRange(b, a) else DateRange(a, b)

        /** "그 달 1일~말일" 기간. */
        fun month(month: YearMonth): DateRange = DateRange(month.atDay(1), month.atEndOfMonth())
    }
}
