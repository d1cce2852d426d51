/*
 * Checks lesson view models and the pro home repository against the server that StandIn runs,
 * signed in as the pro and member that setUp makes fresh for each test. A test calls a view
 * model's public methods, then reads the result with StandIn.await, which idles the main looper
 * until a read gives a non-null value. Each step waits this way before the next call. memberBooks
 * is the shared way to make a member's booking, which the accept/cancel test and the
 * pending-request test then work on.
 */
package com.velnerio.feature.lesson

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.member.BookingTabViewModel
import com.velnerio.feature.lesson.pro.DirectBookingViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lesson branches the app walks (LessonAppTests) leave out, through the view models against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LessonJobsTest {
    /**
     * Both clients are replaced in every setUp, and proWithMember empties the server first, so one
     * test never sees another test's bookings.
     */
    private lateinit var pro: ServerClient
    private lateinit var member: ServerClient

    @Before
    fun setUp() {
        // proWithMember makes pro1 and mem1, signs both in and registers 박회원 under the pro, so the
        // member is linked before any test runs.
        val (p, m) = StandIn.proWithMember()
        pro = p
        member = m
    }

    /** A member's request for a free slot at least two days ahead (so it can still be cancelled). */
    private fun memberBooks(): Booking = runBlocking {
        val api = LessonApi(member)
        val today = SeoulTime.date(System.currentTimeMillis())
        // The range runs from today+2 to today+13 in Seoul dates. The cast fails the test with a
        // ClassCastException if the server answers with anything but Ok.
        val slots = (api.slots(SeoulTime.plusDays(today, 2).toString(), SeoulTime.plusDays(today, 13).toString()) as ServerResult.Ok).value
        // Takes the first free slot across all days in the order the server lists them. It throws
        // if no slot in the range is free.
        val slot = slots.days.flatMap { it.slots }.first { it.isFree }
        (api.book("b-1", slot.startAt, "드라이버") as ServerResult.Ok).value
    }

    @Test
    fun bookingPageOpenedWithADateShowsAndLoadsThatDate() {
        // An empty BookingStore means every slot and date comes from the server.
        val vm = BookingTabViewModel(LessonApi(member), BookingStore())
        // Selected at once, as the screen does with its initial date, before the first load ends.
        val today = SeoulTime.date(System.currentTimeMillis())
        // Takes the first Monday-to-Friday day at least 20 days ahead. For example, if today+20 is
        // a Saturday (weekdayNumber 6), it moves past Sunday (7) to Monday (1).
        val date = generateSequence(SeoulTime.plusDays(today, 20)) { SeoulTime.plusDays(it, 1) }
            .first { SeoulTime.weekdayNumber(it) <= 5 }
        // The date is selected before the first load ends, so the test checks that the selection
        // survives that load.
        vm.selectDate(date)
        // Both conditions are needed: slots can be present while another load is still running.
        StandIn.await { vm.state.value.selectedSlots.takeIf { it.isNotEmpty() && !vm.state.value.slotsLoading } }
        // The date is 20 or more days ahead, so this checks that the loaded date list reaches far
        // enough to include it.
        assertTrue(date in vm.state.value.dates)
        assertEquals(date, vm.state.value.selectedDate)
    }

    @Test
    fun bookingDetailLetsProAcceptAndMarkAndMemberCancel() {
        val booked = memberBooks()
        // The pro's store already holds the booking, unlike the member's store below, so each way
        // of opening the detail is covered.
        val proStore = BookingStore().apply { put(booked) }
        val proVm = BookingDetailViewModel(LessonApi(pro), proStore, booked.id, BookingViewer.Pro)
        // proActions is read only after loading ends, so it sees the server's copy.
        StandIn.await { proVm.state.value.takeIf { !it.loading } }
        assertTrue(proVm.proActions(booked).canAccept)
        proVm.accept()
        StandIn.await { proVm.state.value.booking?.takeIf { it.status == BookingStatus.CONFIRMED } }

        // The member opens it without a stored copy (e.g. from the home card) and cancels.
        val memberVm = BookingDetailViewModel(LessonApi(member), BookingStore(), booked.id, BookingViewer.Member)
        StandIn.await { memberVm.state.value.booking?.takeIf { it.status == BookingStatus.CONFIRMED } }
        memberVm.cancel(null)
        val cancelled = StandIn.await { memberVm.state.value.booking?.takeIf { it.status == BookingStatus.CANCELLED } }
        // cancelledBy records which side cancelled.
        assertEquals("member", cancelled.cancelledBy)
    }

    @Test
    fun directBookingBooksForAMemberAndStartsFreshWhenOpenedAgain() {
        // The pro's id is only known once the session publishes the signed-in user, so the test
        // waits for it.
        val vm = DirectBookingViewModel(LessonApi(pro), StandIn.await { pro.user.value?.id })
        // 박회원 is the pro's only linked member, so the first entry is that member.
        val target = StandIn.await { vm.state.value.members.firstOrNull() }
        assertEquals("박회원", target.name)
        vm.chooseMember(target)
        StandIn.await { vm.state.value.slots }
        // Picks the first date on which BookingLogic.slotsOn finds at least one free slot among
        // the loaded slots.
        val date = vm.state.value.dates.first { d -> BookingLogic.slotsOn(d, vm.state.value.slots).any { it.isFree } }
        vm.selectDate(date)
        vm.pick(vm.state.value.daySlots.first())
        vm.submit()
        val done = StandIn.await { vm.state.value.done }
        // A booking the pro makes is confirmed at once, with no request step.
        assertEquals(BookingStatus.CONFIRMED, done.status)
        assertEquals(target.id, done.memberId)
        // The sheet hands the booking on through back(); reopened, it must not report it again.
        vm.back()
        assertNull(vm.state.value.done)
    }

    @Test
    fun proHomeCardsReadPendingRequestsAndAnswerThem() {
        val booked = memberBooks()
        // Dispatchers.Main.immediate runs the repository's work on the main looper, which
        // StandIn.await idles.
        val repo = ProHomeRepository(LessonApi(pro), BookingStore(), CoroutineScope(Dispatchers.Main.immediate))
        // refresh starts the load. The await below polls until the pending list holds the member's
        // booking.
        repo.refresh()
        val pending = StandIn.await { repo.state.value.home.pendingRequests.firstOrNull() }
        assertEquals(booked.id, pending.id)
        repo.decline(pending, "그날은 쉬어요")
        // An empty list alone is not enough; busyId being null shows the decline has fully
        // finished.
        StandIn.await { repo.state.value.takeIf { it.home.pendingRequests.isEmpty() && it.busyId == null } }
    }
}
