/*
 * Walks the member's me tab and home cards from MainActivity in server mode, one launch per class.
 * Each test first puts data on the server through the pro's client, then signs in as mem1 through
 * the app's gate and reads the result off the screen.
 */
package com.velnerio.feature.me

import com.velnerio.app.FlexApplication
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.care.CareApi
import com.velnerio.feature.care.NoteDraftBody
import com.velnerio.feature.chat.ChatApi
import com.velnerio.feature.lesson.LessonApi
import com.velnerio.feature.lesson.RoleAppTest
import com.velnerio.feature.lesson.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The me jobs, each walked from MainActivity in server mode (one launch per class).

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MeTabAppTest : RoleAppTest() {
    @Test
    fun memberSeesTheirProAiUsageAndContracts() {
        // Only the pro's client is needed; the member signs in through the app itself.
        val (pro, _) = StandIn.proWithMember()
        runBlocking {
            // Posts the contract body raw to /contracts. The answer is not checked here; the
            // screen steps below show whether the contract arrived.
            pro.request(
                "POST", "/contracts",
                body = """{"id":"c-1","name":"박회원","phone":"01033334444","amount":300000,"contractDate":"2026-12-01","paymentMethods":["CARD"]}""",
            ) { }
        }
        signIn("mem1")
        tab("내 정보")
        see("김프로 프로")
        see("AI 비서 사용량")
        tap("내 거래 내역")
        // The 300000 amount is shown with thousands separators, matched as part of a longer text.
        see("300,000원", part = true)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MemberHomeCardsAppTest : RoleAppTest() {
    @Test
    fun memberHomeShowsNextLessonProUnreadAndLatestNoteAndOpensTheChat() {
        val (pro, member) = StandIn.proWithMember()
        val booked = StandIn.request(member)
        runBlocking {
            // Accepts with the version the request returned, so the booking becomes the confirmed
            // next lesson on the member's home.
            LessonApi(pro).accept(booked.id, booked.version)
            ChatApi(pro).send(StandIn.roomId(pro), "m-1", "text", "내일 봐요", null)
            CareApi(pro).createNote(StandIn.memberId(pro), NoteDraftBody("n-1", null, "2026-12-01", "퍼팅 연습", "", "", "", true, emptyList()))
        }
        signIn("mem1")
        // The card shows the pro's name and the 30-minute lesson length.
        see("김프로 프로 · 30분")
        // The pro sent exactly one message, so the unread count is 1.
        see("안 읽은 메시지 1개")
        see("퍼팅 연습", part = true)
        tap("대화하기")
        see("내일 봐요")
    }
}
