/*
 * Checks BookingLogic's hours summary and cancel rules with fixed numbers. It also runs one
 * LessonSettingsViewModel edit against StandIn's server. Hours are minutes from midnight, as the
 * expected texts show: 540 is 9:00 and 1440 is the midnight end.
 */
package com.velnerio.feature.lesson

import com.velnerio.feature.lesson.pro.LessonSettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LessonRulesTest {

    @Test
    fun hoursSummaryKeepsTheHalfDayOfAWindowEndingAtMidnight() {
        // 720 - 60 = 660 is 11:00 and 780 is 13:00. Weekday 4 has no window.
        val hours = listOf(LessonHour(1, 540, 1440), LessonHour(2, 540, 720 - 60), LessonHour(3, 780, 1440))
        // The 1440 end is shown as midnight with its own half-day label, not as a time after noon.
        assertEquals("오전 9:00 ~ 오전 12:00", BookingLogic.hoursSummary(hours, 1))
        // When both ends fall in the same half of the day, only the start carries the label.
        assertEquals("오전 9:00 ~ 11:00", BookingLogic.hoursSummary(hours, 2))
        assertEquals("오후 1:00 ~ 오전 12:00", BookingLogic.hoursSummary(hours, 3))
        assertEquals("쉬는 날", BookingLogic.hoursSummary(hours, 4))
    }

    @Test
    fun cancelStateFollowsStatusAndDeadline() {
        val confirmed = Booking(id = "b", startAt = 10_000, endAt = 20_000, status = BookingStatus.CONFIRMED, canCancel = true, cancelDeadlineAt = 5_000)
        assertEquals(BookingLogic.CancelState.Available, BookingLogic.cancelState(confirmed, 4_999))
        // At exactly 5,000 it is already too late, so the deadline itself is not inside the cancel
        // window.
        assertEquals(BookingLogic.CancelState.TooLate, BookingLogic.cancelState(confirmed, 5_000))
        // A requested booking stays cancellable at 9,000, past the 5,000 deadline that just
        // blocked the confirmed one.
        assertEquals(BookingLogic.CancelState.Available, BookingLogic.cancelState(confirmed.copy(status = BookingStatus.REQUESTED), 9_000))
        // A finished booking gives None even at time 0.
        assertEquals(BookingLogic.CancelState.None, BookingLogic.cancelState(confirmed.copy(status = BookingStatus.DONE), 0))
    }

    @Test
    fun addedHoursNeverOverlapALateWindow() {
        val (pro, _) = StandIn.proWithMember()
        val vm = LessonSettingsViewModel(LessonApi(pro), proId = null)
        StandIn.await { vm.state.value.takeIf { !it.loading } }
        val monday = vm.state.value.draft.hours.first { it.weekday == 1 }
        // Monday's window is moved to end at 1410 (23:30), leaving 30 minutes before midnight.
        vm.updateHours(monday, monday.copy(endMin = 1410))
        vm.addHours(1)
        val added = vm.state.value.draft.hours.filter { it.weekday == 1 }.maxBy { it.startMin }
        // The added window starts where the latest one ends and stops at 1440, so it does not
        // overlap it.
        assertEquals(LessonHour(1, 1410, 1440), added)
        // validateHours gives null when the hours pass its checks.
        assertNull(BookingLogic.validateHours(vm.state.value.draft.hours))
    }
}
