package com.velnerio.feature.care

import com.velnerio.app.FlexApplication
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.lesson.RoleAppTest
import com.velnerio.feature.lesson.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The care jobs, each walked from MainActivity in server mode (one launch per class).

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MemberListAppTest : RoleAppTest() {
    @Test
    fun proRegistersAMemberFromTheMembersTab() {
        val (pro, _) = StandIn.proWithMember()
        signIn("pro1")
        tab("회원")
        see("박회원")
        tapDesc("회원 등록")
        see("이름과 전화번호를 적어요")
        enter("이름", "최신규")
        enter("전화번호 (선택)", "010-5555-6666")
        tap("등록")
        see("최신규")
        val added = until { runBlocking { (CareApi(pro).members(null) as ServerResult.Ok).value.items.firstOrNull { it.name == "최신규" } } }
        assertEquals("01055556666", added.phone)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MemberDetailAppTest : RoleAppTest() {
    @Test
    fun proWritesANoteChecksASkillAndAddsAMeasure() {
        val (pro, _) = StandIn.proWithMember()
        StandIn.user("admin1", "홍관리", listOf("member", "admin"))
        runBlocking {
            val care = CareApi(StandIn.signIn("admin1"))
            care.saveSkillTemplate(SkillTemplate(items = listOf(SkillItem("putt", "퍼팅"))))
            care.saveMeasureTemplate(MeasureTemplate(items = listOf(MeasureItem("drive", "드라이버 거리", "m"))))
        }
        val memberId = StandIn.memberId(pro)
        signIn("pro1")
        tab("회원")
        tap("박회원")
        tap("레슨 기록 쓰기")
        enter("오늘 연습한 것", "어프로치")
        tap("저장")
        see("어프로치", part = true)
        tap("체크표")
        tap("퍼팅")
        see("연습 중")
        tap("수치")
        tap("드라이버 거리")
        see("드라이버 거리 오늘 값")
        // A wrong entry keeps the sheet open with the message; the corrected value then saves.
        enterLast("빠름")
        tapLast("확인")
        see("숫자로 적어 주세요.")
        enterLast("210.5")
        tapLast("확인")
        val progress = until {
            runBlocking { (CareApi(pro).progress(memberId) as ServerResult.Ok).value }.takeIf { it.measurements.isNotEmpty() }
        }
        assertEquals(210.5, progress.measurements.single().value, 0.0)
        assertEquals(SkillStatus.PRACTICE, progress.skills.single().status)
        assertEquals("어프로치", progress.notes.single().practiced)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MyRecordsAppTest : RoleAppTest() {
    @Test
    fun memberSeesOnlyTheNotesShownToThem() {
        val (pro, _) = StandIn.proWithMember()
        runBlocking {
            val care = CareApi(pro)
            val id = StandIn.memberId(pro)
            care.createNote(id, NoteDraftBody("n-1", null, "2026-12-01", "퍼팅 연습", "", "", "비밀 메모", true, emptyList()))
            care.createNote(id, NoteDraftBody("n-2", null, "2026-12-02", "숨긴 기록", "", "", "", false, emptyList()))
        }
        signIn("mem1")
        tab("내 기록")
        see("퍼팅 연습", part = true)
        assertFalse(showing("숨긴 기록", part = true))
        assertFalse(showing("비밀 메모", part = true))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class TemplatesAppTest : RoleAppTest() {
    @Test
    fun adminAddsASkillToTheTemplate() {
        StandIn.proWithMember()
        StandIn.user("admin1", "홍관리", listOf("member", "admin"))
        signIn("admin1")
        tab("전체")
        scrollUntil("체크표·수치 틀")
        tap("체크표·수치 틀")
        tap("항목 추가")
        see("체크표 항목 이름")
        enterLast("벙커")
        tapLast("확인")
        see("벙커")
        tap("저장")
        val admin = StandIn.signIn("admin1")
        until { runBlocking { (CareApi(admin).templates() as ServerResult.Ok).value }.skills.items.takeIf { it.any { s -> s.label == "벙커" } } }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MemberContractsAppTest : RoleAppTest() {
    @Test
    fun proOpensAMembersContractsFromTheDetail() {
        val (pro, _) = StandIn.proWithMember()
        runBlocking {
            pro.request(
                "POST", "/contracts",
                body = """{"id":"c-1","name":"박회원","phone":"01033334444","amount":300000,"contractDate":"2026-12-01","paymentMethods":["CARD"]}""",
            ) { }
        }
        signIn("pro1")
        tab("회원")
        tap("박회원")
        tap("계약")
        tap("계약 모두 보기")
        see("300,000원", part = true)
    }
}
