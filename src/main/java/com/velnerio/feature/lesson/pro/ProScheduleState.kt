package com.velnerio.feature.lesson.pro

import com.velnerio.core.ui.components.FlexFailure
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.Booking
import com.velnerio.feature.lesson.BookingStatus
import kotlinx.datetime.LocalDate

/**
 * State starts as loading; the date fields stay 2000-01-01 and now stays 0 until they are set.
 */
data class ProScheduleState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val refreshing: Boolean = false,
    val today: LocalDate = LocalDate(2000, 1, 1),
    /** 현재 보이는 주의 시작일 */
    val weekStart: LocalDate = LocalDate(2000, 1, 1),
    /** 선택된 날 */
    val selectedDate: LocalDate = LocalDate(2000, 1, 1),
    val weekBookings: List<Booking> = emptyList(),
    /** 요청 목록 */
    val requests: List<Booking> = emptyList(),
    /** 처리 중인 요청 id */
    val busyId: String? = null,
    /** 현재 시각 */
    val now: Long = 0L,
) {
    /**
     * Seven days built from weekStart by SeoulTime.days.
     */
    val weekDays: List<LocalDate> get() = SeoulTime.days(weekStart, 7)

    /** 선택된 날의 일정 — 표시 대상 상태만, 시작 시각 순 */
    val dayBookings: List<Booking>
        get() =
            weekBookings
                .filter { SeoulTime.date(it.startAt) == selectedDate }
                .filter { it.status in SHOWN_STATUSES }
                .sortedBy { it.startAt }

    /** `date` 에 살아 있는 예약 수 */
    fun liveCount(date: LocalDate): Int =
        weekBookings.count { SeoulTime.date(it.startAt) == date && BookingStatus.isLive(it.status) }

    companion object {
        /**
         * dayBookings keeps only these statuses, but liveCount uses BookingStatus.isLive, so the
         * two can differ.
         */
        val SHOWN_STATUSES = setOf(
            "requested",
            "confirmed",
            "done",
            "no_show",
        )
    }
}
