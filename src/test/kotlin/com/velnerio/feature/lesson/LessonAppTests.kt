package com.velnerio.feature.lesson

import com.velnerio.app.FlexApplication
import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.chat.ChatApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The lesson jobs, each walked from MainActivity in server mode (one launch per class).

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MemberBookingAppTest : RoleAppTest() {
    @Test
    fun memberRequestsAFreeSlotFromTheBookingTabAndCancelsIt() {
        val (_, member) = StandIn.proWithMember()
        signIn("mem1")
        tab("예약")
        see("김프로 프로", part = true)
        // Two days ahead, so the request is still before the cancel cut-off.
        tapDesc(SeoulTime.dayLabel(nextWeekday(2)))
        tapDesc("신청할 수 있어요")
        see("이 시간으로 신청할까요?")
        enter("프로님께 남길 말 (선택)", "드라이버 봐 주세요")
        tap("신청하기")
        see("내 예약")
        val mine = until { StandIn.bookings(member, "member").firstOrNull() }
        assertEquals(BookingStatus.REQUESTED, mine.status)
        assertEquals("드라이버 봐 주세요", mine.note)
        // The request, opened from "내 예약", can be cancelled by the member.
        tap("30분 레슨")
        see("예약 상세")
        tap("예약 취소")
        see("예약을 취소할까요?")
        tapLast("예약 취소")
        val cancelled = until { StandIn.bookings(member, "member").single().takeIf { it.status == BookingStatus.CANCELLED } }
        assertEquals("member", cancelled.cancelledBy)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class BookingBlockerAppTest : RoleAppTest() {
    @Test
    fun memberWithoutProfileSeesTheBlocker() {
        StandIn.user("mem2", "이새내", listOf("member"))
        signIn("mem2")
        tab("예약")
        see("아직 예약할 수 없어요")
        see(BookingLogic.NO_PROFILE_MESSAGE)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class BookingNoProAppTest : RoleAppTest() {
    @Test
    fun memberWhoseProLetThemGoSeesTheBlocker() {
        val (pro, _) = StandIn.proWithMember()
        runBlocking {
            val care = com.velnerio.feature.care.CareApi(pro)
            val m = (care.members(null) as ServerResult.Ok).value.items.single()
            care.release(m.id, m.version)
        }
        signIn("mem1")
        tab("예약")
        see("아직 예약할 수 없어요")
        see(BookingLogic.NO_PRO_MESSAGE)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class BookingDetailAppTest : RoleAppTest() {
    @Test
    fun proAcceptsCancelsDeclinesAndCompletesFromTheBookingDetail() {
        val (pro, member) = StandIn.proWithMember()
        val first = StandIn.request(member, "b-1", note = "드라이버")
        val second = StandIn.request(member, "b-2", note = "퍼터")
        val ended = StandIn.endedLesson(pro)
        fun status(id: String, wanted: String) = until { StandIn.bookings(pro, "pro").first { it.id == id }.takeIf { it.status == wanted } }
        signIn("pro1")
        tab("레슨")
        tap("박회원 · 드라이버")
        see("예약 상세")
        tap("수락")
        status(first.id, BookingStatus.CONFIRMED)
        tap("예약 취소")
        see("회원에게 알릴 취소 사유")
        enterLast("프로 사정으로 쉬어요")
        tapLast("예약 취소")
        val cancelled = status(first.id, BookingStatus.CANCELLED)
        assertEquals("pro", cancelled.cancelledBy)
        assertEquals("프로 사정으로 쉬어요", cancelled.cancelReason)
        back()
        tap("박회원 · 퍼터")
        tap("거절")
        see("거절 사유가 있나요?")
        enterLast("그날은 쉬어요")
        tapLast("거절하기")
        assertEquals("그날은 쉬어요", status(second.id, BookingStatus.DECLINED).declineReason)
        back()
        tapDesc(SeoulTime.dayLabel(SeoulTime.date(ended.startAt)))
        tap("박회원")
        see("레슨이 끝났어요. 결과를 표시해 주세요.")
        tap("완료로 표시")
        status(ended.id, BookingStatus.DONE)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ProScheduleAppTest : RoleAppTest() {
    @Test
    fun proAcceptsARequestMarksALessonDoneAndWalksTheWeeks() {
        val (pro, member) = StandIn.proWithMember()
        val requested = StandIn.request(member, note = "아이언")
        val ended = StandIn.endedLesson(pro)
        signIn("pro1")
        tab("레슨")
        see("새 신청 1건")
        tap("수락")
        gone("새 신청 1건")
        tapDesc(SeoulTime.dayLabel(SeoulTime.date(ended.startAt)))
        tap("완료로 표시")
        until { StandIn.bookings(pro, "pro").first { it.id == ended.id }.takeIf { it.status == BookingStatus.DONE } }
        // The week strip: forward to the requested lesson's day, which now lists it.
        val day = SeoulTime.dayLabel(SeoulTime.date(requested.startAt))
        repeat(3) { if (!showing(day, part = true)) tapDesc("다음 주") }
        tapDesc(day)
        see("박회원 · 아이언")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class DirectBookingAppTest : RoleAppTest() {
    @Test
    fun proBooksAMemberDirectly() {
        val (pro, _) = StandIn.proWithMember()
        signIn("pro1")
        tab("레슨")
        tapDesc("직접 예약 넣기")
        see("누구의 예약인가요?")
        tapLast("박회원")
        see("박회원 님 예약")
        tapDesc(SeoulTime.dayLabel(nextWeekday()))
        tapDesc("예약할 수 있어요")
        tap("예약 넣기")
        val booked = until { StandIn.bookings(pro, "pro").firstOrNull() }
        assertEquals(BookingStatus.CONFIRMED, booked.status)
        assertEquals("박회원", booked.memberName)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class LessonSettingsAppTest : RoleAppTest() {
    @Test
    fun proStopsTakingRequestsInLessonSettings() {
        val (pro, _) = StandIn.proWithMember()
        signIn("pro1")
        tab("레슨")
        tapDesc("레슨 설정")
        see("여는 시간")
        tap("예약 받기")
        see("지금은 신청을 받지 않아요")
        tap("저장")
        until { (runBlocking { LessonApi(pro).settings() } as? ServerResult.Ok)?.value?.takeIf { !it.accepting } }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class LessonsAllAppTest : RoleAppTest() {
    @Test
    fun adminOpensAProsScheduleFromTheListOfPros() {
        StandIn.proWithMember()
        StandIn.user("admin1", "홍관리", listOf("member", "admin"))
        signIn("admin1")
        tab("전체")
        scrollUntil("레슨 전체")
        tap("레슨 전체")
        tap("김프로")
        see("김프로 일정")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ProHomeCardsAppTest : RoleAppTest() {
    @Test
    fun proHomeShowsTodayRequestsAndUnreadAndAcceptsFromTheCard() {
        val (pro, member) = StandIn.proWithMember()
        StandIn.request(member)
        StandIn.endedLesson(pro)
        runBlocking { ChatApi(member).send(StandIn.roomId(member), "m-1", "text", "질문 있어요", null) }
        signIn("pro1")
        see("오늘 레슨")
        see("안 읽은 메시지 1개")
        tap("수락")
        until { StandIn.bookings(pro, "pro").takeIf { all -> all.none { it.status == BookingStatus.REQUESTED } } }
        see("새 신청이 없어요.")
    }
}
