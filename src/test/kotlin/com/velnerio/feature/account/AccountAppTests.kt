package com.velnerio.feature.account

import com.velnerio.app.FlexApplication
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.ShopServer

// The account jobs of the server mode, each walked from MainActivity against the stand-in shop
// server (one class a job: Compose draws for the first launched activity of a JVM only).

/**
 * The gate: sign-in with a temporary password, the forced password change, the app, and the
 * account read again on resume.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class GateAppTest : ServerAppScreens() {
    @Test
    fun signInWithATemporaryPasswordForcesANewOneFirst() {
        boss()
        val boss = token("boss01", BOSS_PASSWORD)
        val staffId = ShopServer.addUser("staff01", "pass-word-3", "김직원", listOf("member", "staff"))
        val temp = call("POST", "/admin/users/$staffId/temp-password", "{}", boss).getValue("tempPassword").jsonPrimitive.content

        launch()
        await("아이디")
        enter("아이디", "Staff01")
        enter("비밀번호", temp)
        tap("로그인")
        await("새 비밀번호", substring = true)
        enter("새 비밀번호", "fresh-pass-5")
        enter("새 비밀번호 확인", "fresh-pass-5")
        tap("비밀번호 바꾸기")
        await("전체")
        assertEquals("false", user(boss, staffId)["mustChangePassword"]!!.jsonPrimitive.content)

        // A role the admin adds meanwhile shows once the app comes back to the front.
        tap("전체")
        await("직원 · 내 계정")
        call("PATCH", "/admin/users/$staffId", """{"roles":["member","staff","pro"]}""", boss)
        controller!!.pause().stop()
        controller!!.start().resume()
        until("the refreshed roles") {
            if (seen("전체") && !seen("· 내 계정", substring = true)) tap("전체")
            seen("직원 · 프로 · 내 계정")
        }
    }
}

/** Sign-up: info, id and password, consent, then the member's app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class SignUpAppTest : ServerAppScreens() {
    @Test
    fun signUpMakesAMember() {
        boss()
        launch()
        tap("회원가입")
        enterAt(0, "홍길동")
        enterAt(1, "01022223333")
        enterAt(2, "19900517")
        tap("다음")
        enterAt(0, "hong01")
        await("쓸 수 있어요")
        enterAt(1, "golf-pass-7")
        enterAt(2, "golf-pass-7")
        tap("다음")
        tap("[필수] 만 14세 이상이에요")
        tap("[필수] 개인정보 수집·이용 동의")
        tap("가입하기")
        awaitGone("가입하기")
        val me = call("GET", "/me", token = token("hong01", "golf-pass-7"))["user"]!!.jsonObject
        assertEquals("[\"member\"]", me["roles"].toString())
    }
}

/** First-admin setup with the install code the server printed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class FirstAdminAppTest : ServerAppScreens() {
    @Test
    fun firstAdminIsMadeWithTheInstallCode() {
        launch()
        tap("첫 관리자 만들기")
        enterAt(0, ShopServer.setupCode)
        tap("다음")
        enterAt(0, "박사장")
        enterAt(1, "01012345678")
        enterAt(2, "19800101")
        tap("다음")
        enterAt(0, "boss01")
        enterAt(1, "pass-word-9")
        enterAt(2, "pass-word-9")
        tap("다음")
        tap("전체 동의")
        tap("관리자 만들기")
        await("관리자 화면")
        val me = call("GET", "/me", token = token("boss01", "pass-word-9"))["user"]!!.jsonObject
        assertTrue("admin" in me["roles"].toString())
    }
}

/** My account: change the password and the phone, then log out back to the gate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MyAccountAppTest : ServerAppScreens() {
    @Test
    fun changesPasswordAndPhoneThenLogsOut() {
        ShopServer.addUser("staff01", "pass-word-3", "김직원", listOf("member", "staff"))
        signIn("staff01", "pass-word-3")
        tap("전체")
        tap("· 내 계정", substring = true)
        tap("비밀번호 바꾸기")
        enter("지금 비밀번호", "pass-word-3")
        enter("새 비밀번호", "fresh-pass-6")
        enter("새 비밀번호 확인", "fresh-pass-6")
        tap("바꾸기")
        await("비밀번호를 바꿨어요", substring = true)
        token("staff01", "fresh-pass-6")
        awaitGone("새 비밀번호 확인")

        tap("휴대폰 번호 바꾸기")
        enter("휴대폰 번호", "01055556666")
        enter("지금 비밀번호", "fresh-pass-6")
        tap("번호 바꾸기")
        await("휴대폰 번호를 바꿨어요", substring = true)
        assertEquals("01055556666", call("GET", "/me", token = token("staff01", "fresh-pass-6"))["user"]!!.jsonObject["phone"]!!.jsonPrimitive.content)

        tap("로그아웃")
        await("로그아웃할까요?")
        tap("로그아웃")
        await("아이디")
    }
}

/** My account of a member: request the staff role and see it waiting in the history. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class RoleRequestAppTest : ServerAppScreens() {
    @Test
    fun memberRequestsTheStaffRole() {
        ShopServer.addUser("mem01", "pass-word-4", "이회원", listOf("member"))
        launch()
        await("아이디")
        enter("아이디", "mem01")
        enter("비밀번호", "pass-word-4")
        tap("로그인")
        tap("내 정보")
        tap("내 계정")
        await("직원으로 신청")
        tap("신청")
        tap("신청하기")
        await("신청 내역")
        await("승인 대기")
        val requests = call("GET", "/me/role-requests", token = token("mem01", "pass-word-4")).getValue("requests")
        assertTrue(requests.toString(), "\"staff\"" in requests.toString() && "pending" in requests.toString())
    }
}

/** People and permissions: approve a role request with its permissions, reject another. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class PeopleAppTest : ServerAppScreens() {
    @Test
    fun approvesOneRequestWithPermissionsAndRejectsTheOther() {
        boss()
        val leeId = ShopServer.addUser("mem01", "pass-word-4", "이회원", listOf("member"))
        val parkId = ShopServer.addUser("mem02", "pass-word-4", "최회원", listOf("member"))
        call("POST", "/me/role-requests", """{"role":"staff","note":"주말 근무"}""", token("mem01", "pass-word-4"))
        call("POST", "/me/role-requests", """{"role":"staff"}""", token("mem02", "pass-word-4"))

        openFromAll("boss01", BOSS_PASSWORD, "사람·권한")
        await("승인 대기 2", substring = true)
        tap("보기")
        await("남긴 말: 주말 근무")
        tap("재고 보기")
        tap("PC 프로그램")
        tap("승인")
        await("승인했어요", substring = true)
        awaitGone("이회원 님을 직원으로 승인할까요?")
        await("승인 대기 1")
        tap("보기")
        await("최회원 님을 직원으로 승인할까요?")
        tap("거절")
        await("신청을 거절했어요.", substring = true)

        val boss = token("boss01", BOSS_PASSWORD)
        val lee = user(boss, leeId)
        assertTrue("staff" in lee["roles"].toString())
        assertEquals("""{"inventory.read":false,"pc.use":true}""", lee["permOverrides"].toString())
        assertEquals("[\"member\"]", user(boss, parkId)["roles"].toString())
    }
}

/** Person detail: logout on all devices, a temporary password, then suspending after confirming. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class PersonAppTest : ServerAppScreens() {
    @Test
    fun logsOutEverywhereMakesATemporaryPasswordAndSuspends() {
        boss()
        val leeId = ShopServer.addUser("mem01", "pass-word-4", "이회원", listOf("member"))
        token("mem01", "pass-word-4") // signed in on a phone named "test"
        openFromAll("boss01", BOSS_PASSWORD, "사람·권한")
        tap("이회원")
        reveal("모든 기기에서 로그아웃")
        await("test", substring = true)
        tap("모든 기기에서 로그아웃")
        tap("모두 로그아웃")
        await("로그아웃됨", substring = true)
        reveal("임시 비밀번호 만들기")
        tap("임시 비밀번호 만들기")
        tap("만들기")
        await("임시 비밀번호예요")
        tap("확인")
        awaitGone("임시 비밀번호예요")
        reveal("정지하기")
        tap("정지하기")
        await("이회원 님을 정지할까요?")
        tap("정지하기")
        reveal("다시 사용하게 하기")

        val lee = user(token("boss01", BOSS_PASSWORD), leeId)
        assertEquals("suspended", lee["status"]!!.jsonPrimitive.content)
        assertEquals("true", lee["mustChangePassword"]!!.jsonPrimitive.content)
    }
}

/** Server AI settings (admin): the shop's shared key, saved, tested and deleted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ServerAiAppTest : ServerAppScreens() {
    @Test
    fun savesTestsAndDeletesTheSharedKey() {
        boss()
        signIn("boss01", BOSS_PASSWORD)
        tap("전체")
        tap("AI 설정")
        tap("키 넣기")
        enterAt(0, "sk-ant-shop-key-0123456789")
        tap("저장")
        // The server tries the key on the LLM stand-in as it saves it.
        await("키를 저장했어요. 연결됐어요", substring = true)
        val boss = token("boss01", BOSS_PASSWORD)
        assertEquals("true", call("GET", "/admin/ai", token = boss)["key"]!!.jsonObject["set"]!!.jsonPrimitive.content)

        tap("연결 확인")
        await("마지막 확인", substring = true)
        tap("지우기")
        await("AI 키를 지울까요?")
        tap("지우기")
        await("아직 키가 없어요")
        assertEquals("false", call("GET", "/admin/ai", token = boss)["key"]!!.jsonObject["set"]!!.jsonPrimitive.content)
    }
}

/** Backups: run one now and see it listed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class BackupsAppTest : ServerAppScreens() {
    @Test
    fun runsABackupNow() {
        boss()
        openFromAll("boss01", BOSS_PASSWORD, "백업")
        await("아직 백업이 없어요")
        tap("지금 백업")
        await("백업했어요.", substring = true)
        until("a backup listed") { seen("년 ", substring = true) }
    }
}

/** The access log, paged by cursor. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AccessLogAppTest : ServerAppScreens() {
    @Test
    fun loadsTheNextPage() {
        boss()
        // Each member list read leaves one access-log line: 51 lines make a second page.
        val boss = token("boss01", BOSS_PASSWORD)
        repeat(51) { call("GET", "/members", token = boss) }
        openFromAll("boss01", BOSS_PASSWORD, "접속 기록")
        reveal("더 보기")
        val before = count("박사장", substring = true)
        tap("더 보기")
        until("the second page") { !seen("더 보기") && count("박사장", substring = true) > before }
    }
}

/** Trash: restore a deleted contract. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class TrashAppTest : ServerAppScreens() {
    @Test
    fun restoresADeletedContract() {
        boss()
        val boss = token("boss01", BOSS_PASSWORD)
        call("POST", "/contracts", """{"id":"c-1","name":"정계약","contractDate":"2026-12-01","amount":300000}""", boss)
        call("DELETE", "/contracts/c-1", token = boss)
        openFromAll("boss01", BOSS_PASSWORD, "휴지통")
        tap("계약 1")
        await("정계약")
        tap("되살리기")
        await("되살렸어요.", substring = true)
        await("지운 계약이 없어요.")
        call("GET", "/contracts/c-1", token = boss)
    }
}

/** Member-link review: a sign-up with a member record's phone is joined to that record. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class LinkReviewsAppTest : ServerAppScreens() {
    @Test
    fun joinsTheSignUpToTheMemberRecord() {
        boss()
        call("POST", "/members", """{"name":"최손님","phone":"01077778888"}""", token("boss01", BOSS_PASSWORD))
        call("POST", "/auth/signup", """{"loginId":"choi01","password":"golf-pass-8","name":"최손님","phone":"01077778888",
            "birthDate":"1990-05-17","agreePrivacy":true,"agreeAge14":true,"device":{"id":"dev-choi","name":"test","platform":"android"}}""")
        openFromAll("boss01", BOSS_PASSWORD, "회원 연결 확인")
        tap("같은 사람이에요")
        await("연결했어요.", substring = true)
        await("확인할 것이 없어요")
    }
}
