/*
 * Holds the member booking tab's screen state in one immutable value. Getters compute the visible
 * date strip, the selected day's slots and whether the strip can grow. Slots are looked up by the
 * selected date's toString, so slotsByDate keys must use that same yyyy-MM-dd form.
 */
package com.velnerio.feature.lesson.member

import com.velnerio.core.ui.components.FlexFailure
import com.velnerio.feature.lesson.Booking
import com.velnerio.feature.lesson.BookingLogic
import com.velnerio.feature.lesson.Slot
import kotlinx.datetime.LocalDate

/** Booking tab 的完整畫面狀態。 */
data class BookingTabState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val blocker: BookingBlocker? = null,

    /** 今日。 */
    val today: LocalDate = LocalDate(2000, 1, 1),
    /** 已展開天數；初始 14，封頂 70。 */
    val dayCount: Int = BookingTabState.FIRST_DAYS,

    val selectedDate: LocalDate = LocalDate(2000, 1, 1),
    /** yyyy-MM-dd → 該日的 slot。 */
    val slotsByDate: Map<String, List<Slot>> = emptyMap(),
    val slotsLoading: Boolean = false,

    val proName: String = "",
    val lessonMinutes: Int = 30,
    val accepting: Boolean = true,

    val mine: List<Booking> = emptyList(),

    /** 已選、等待確認送出的 slot。 */
    val pending: Slot? = null,
    val note: String = "",
    val submitting: Boolean = false,

    /** 背景刷新中。 */
    val refreshing: Boolean = false,
) {
    /**
     * Recomputed from today and dayCount on every access; nothing is cached.
     */
    val dates: List<LocalDate> get() = BookingLogic.dateStrip(today, dayCount)
    /**
     * A date with no map entry gives an empty list rather than null.
     */
    val selectedSlots: List<Slot> get() = slotsByDate[selectedDate.toString()].orEmpty()
    /**
     * True at the initial 14 days and false once dayCount reaches MAX_DAYS, 70.
     */
    val canExtend: Boolean get() = dayCount < BookingTabState.MAX_DAYS

    companion object {
        const val FIRST_DAYS = 14
        const val CHUNK_DAYS = 14
        const val MAX_DAYS = 70
    }
}
