package com.velnerio.feature.lesson

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.server.platform.FileMediaClient
import com.velnerio.core.ui.navigation.RoleFeature
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.care.CareFeature
import com.velnerio.feature.care.ProMembersTabRoute
import com.velnerio.feature.me.MeFeature
import com.velnerio.feature.me.MeTabRoute
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The role features' own graphs (as the server shell registers them) drawn against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoleScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private fun show(feature: RoleFeature, start: Any) = compose.setContent {
        FlexTheme {
            val nav = rememberNavController()
            NavHost(nav, startDestination = start) { feature.registerGraph(this, nav) }
        }
    }

    private fun SemanticsNodeInteractionsProvider.waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.waitUntil(10_000) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun memberBooksFromTheBookingTab() {
        val (_, member) = StandIn.proWithMember()
        show(LessonFeature(member), BookingTabRoute)
        // The next weekday: the pro's default hours are Monday to Friday.
        val today = SeoulTime.date(System.currentTimeMillis())
        val day = generateSequence(SeoulTime.plusDays(today, 1)) { SeoulTime.plusDays(it, 1) }.first { SeoulTime.weekdayNumber(it) <= 5 }
        compose.waitFor(hasContentDescription(SeoulTime.dayLabel(day), substring = true))
        compose.onAllNodes(hasContentDescription(SeoulTime.dayLabel(day), substring = true))[0].performClick()
        compose.waitFor(hasContentDescription("신청할 수 있어요", substring = true))
        compose.onAllNodes(hasContentDescription("신청할 수 있어요", substring = true))[0].performClick()
        compose.waitFor(hasText("이 시간으로 신청할까요?"))
        compose.onNode(hasText("신청하기")).performClick()
        compose.waitFor(hasText("내 예약"))
    }

    @Test
    fun proOpensAMemberAndItsInfoTab() {
        val (pro, _) = StandIn.proWithMember()
        val media = FileMediaClient(pro, Files.createTempDirectory("ui").toFile())
        show(CareFeature(ApplicationProvider.getApplicationContext(), pro, media), ProMembersTabRoute)
        compose.waitFor(hasText("박회원"))
        compose.onNode(hasText("박회원")).performClick()
        compose.waitFor(hasText("정보"))
        compose.onNode(hasText("정보")).performClick()
        compose.waitFor(hasText("010-3333-4444"))
    }

    @Test
    fun memberSeesTheMeTab() {
        val (_, member) = StandIn.proWithMember()
        show(MeFeature(member, FileMediaClient(member, Files.createTempDirectory("ui").toFile())), MeTabRoute)
        compose.waitFor(hasText("김프로 프로"))
        compose.waitFor(hasText("내 거래 내역"))
    }

    @Test
    fun proAcceptsARequestFromTheLessonsTab() {
        val (pro, member) = StandIn.proWithMember()
        val booked = kotlinx.coroutines.runBlocking {
            val api = LessonApi(member)
            val today = SeoulTime.date(System.currentTimeMillis())
            val slots = (api.slots(SeoulTime.plusDays(today, 1).toString(), SeoulTime.plusDays(today, 13).toString()) as com.velnerio.core.server.ServerResult.Ok).value
            (api.book("b-1", slots.days.flatMap { it.slots }.first { it.isFree }.startAt, null) as com.velnerio.core.server.ServerResult.Ok).value
        }
        show(LessonFeature(pro), LessonsTabRoute)
        compose.waitFor(hasText("새 신청 1건"))
        compose.onNode(hasText("수락")).performClick()
        compose.waitUntil(10_000) { LessonApi(pro).let { api -> kotlinx.coroutines.runBlocking { (api.bookings("pro", booked.startAt - 1, booked.endAt + 1) as com.velnerio.core.server.ServerResult.Ok).value.single().status == BookingStatus.CONFIRMED } } }
    }

    @Test
    fun proHomeCardShowsNewRequests() {
        val (pro, member) = StandIn.proWithMember()
        kotlinx.coroutines.runBlocking {
            val api = LessonApi(member)
            val today = SeoulTime.date(System.currentTimeMillis())
            val slots = (api.slots(SeoulTime.plusDays(today, 1).toString(), SeoulTime.plusDays(today, 13).toString()) as com.velnerio.core.server.ServerResult.Ok).value
            api.book("b-1", slots.days.flatMap { it.slots }.first { it.isFree }.startAt, null)
        }
        val card = LessonFeature(pro).homeCard("pending_requests")!!
        compose.setContent { FlexTheme { card {} } }
        compose.waitFor(hasText("박회원"))
        compose.waitFor(hasText("수락"))
    }

    @Test
    fun memberOpensABookingDetail() {
        val (_, member) = StandIn.proWithMember()
        val booked = kotlinx.coroutines.runBlocking {
            val api = LessonApi(member)
            val today = SeoulTime.date(System.currentTimeMillis())
            val slots = (api.slots(SeoulTime.plusDays(today, 2).toString(), SeoulTime.plusDays(today, 13).toString()) as com.velnerio.core.server.ServerResult.Ok).value
            (api.book("b-1", slots.days.flatMap { it.slots }.first { it.isFree }.startAt, null) as com.velnerio.core.server.ServerResult.Ok).value
        }
        show(LessonFeature(member), com.velnerio.core.ui.navigation.AppRoutes.LessonBooking(booked.id))
        compose.waitFor(hasText(BookingLogic.memberHint(booked)!!))
        compose.waitFor(hasText("예약 취소"))
    }

    @Test
    fun proOpensLessonSettings() {
        val (pro, _) = StandIn.proWithMember()
        show(LessonFeature(pro), LessonSettingsRoute())
        compose.waitFor(hasText("예약 받기"))
        compose.waitFor(hasText("여는 시간"))
    }

    @Test
    fun memberChatsFromTheChatTab() {
        val (_, member) = StandIn.proWithMember()
        val media = FileMediaClient(member, Files.createTempDirectory("ui").toFile())
        show(com.velnerio.feature.chat.ChatFeature(ApplicationProvider.getApplicationContext(), member, media), com.velnerio.feature.chat.ChatTabRoute)
        compose.waitFor(hasText("메시지를 입력하세요"))
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("안녕하세요")
        compose.onNode(hasContentDescription("보내기")).performClick()
        compose.waitFor(hasText("안녕하세요"))
    }

    @Test
    fun memberSeesTheRecordsTab() {
        val (pro, member) = StandIn.proWithMember()
        kotlinx.coroutines.runBlocking {
            val care = com.velnerio.feature.care.CareApi(pro)
            val id = (care.members(null) as com.velnerio.core.server.ServerResult.Ok).value.items.single().id
            care.createNote(id, com.velnerio.feature.care.NoteDraftBody("n-1", null, "2026-12-01", "퍼팅 연습", "", "", "", true, emptyList()))
        }
        show(CareFeature(ApplicationProvider.getApplicationContext(), member, FileMediaClient(member, Files.createTempDirectory("ui").toFile())), com.velnerio.feature.care.RecordsTabRoute)
        compose.waitFor(hasText("퍼팅 연습"))
    }

    @Test
    fun proOpensTheDirectBookingSheet() {
        val (pro, _) = StandIn.proWithMember()
        show(LessonFeature(pro), LessonsTabRoute)
        compose.waitFor(hasContentDescription("직접 예약 넣기"))
        compose.onNode(hasContentDescription("직접 예약 넣기")).performClick()
        compose.waitFor(hasText("누구의 예약인가요?"))
        compose.waitFor(hasText("박회원"))
    }

    @Test
    fun adminOpensTheTemplateEditor() {
        StandIn.proWithMember()
        StandIn.user("admin1", "홍관리", listOf("member", "admin"))
        val admin = StandIn.signIn("admin1")
        val media = FileMediaClient(admin, Files.createTempDirectory("ui").toFile())
        show(CareFeature(ApplicationProvider.getApplicationContext(), admin, media), com.velnerio.feature.care.TemplatesRoute)
        compose.waitFor(hasText("항목 추가"))
    }

    @Test
    fun memberOpensMyContracts() {
        val (_, member) = StandIn.proWithMember()
        show(MeFeature(member, FileMediaClient(member, Files.createTempDirectory("ui").toFile())), com.velnerio.feature.me.MyContractsRoute)
        compose.waitFor(hasText("아직 거래 내역이 없어요"))
    }
}
