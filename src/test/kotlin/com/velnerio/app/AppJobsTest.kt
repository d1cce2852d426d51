package com.velnerio.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.velnerio.feature.grip.domain.GripCatalog
import com.velnerio.feature.inventory.data.InventoryDatabase
import com.velnerio.feature.inventory.data.InventoryRepository
import com.velnerio.feature.inventory.model.InventoryRecord
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.ShopServer

/** The app's jobs (issue 10) walked from MainActivity: one job, one class, one launch. */
abstract class AppJobScreens : AppStartScreens() {

    /** Local mode: the fresh install's onboarding skipped, Home on screen. */
    protected fun openHome() {
        launch()
        waitFor("나중에 할게요")
        click("나중에 할게요")
        settle()
        waitFor("말로 물어보세요")
    }

    /** Server mode: the sign-in gate, then the shell. */
    protected fun signIn(loginId: String) {
        launch()
        waitFor("아이디")
        type("아이디", loginId)
        type("비밀번호", PASSWORD)
        click("로그인")
        settle()
    }

    protected fun texts(): List<String> {
        val shown = mutableListOf<String>()
        nodes { n -> n.config.getOrNull(SemanticsProperties.Text)?.forEach { shown += it.text } }
        return shown
    }

    /** Clicks [text] in whichever window shows it (a bottom sheet has its own window). */
    protected fun clickInWindows(text: String, timeoutMillis: Long = 10_000) {
        waitFor(text, timeoutMillis)
        click(text)
        settle()
    }

    companion object {
        const val PASSWORD = "test-pass-1234"
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class HomeReportAppTest : AppJobScreens() {

    @Test
    fun homeReportShowsARecordSavedThroughInventory() {
        openHome()
        waitFor("${LocalDate.now().monthValue}월 요약")
        val app = ApplicationProvider.getApplicationContext<FlexApplication>()
        // The inventory feature's own Room store, the one database the container's feature reads.
        val store = InventoryRepository(InventoryDatabase.get(app), app.container.scanStorage)
        val now = System.currentTimeMillis()
        runBlocking {
            store.save(InventoryRecord(date = LocalDate.now(), totalAmount = 52_000, itemsText = "떡볶이 1개",
                imagePath = "", createdAt = now, updatedAt = now))
        }
        waitFor("1건 · 52,000원")
        shot("app", "home-report")
        // The voice card quotes its example once.
        assertTrue(texts().toString(), texts().none { it.startsWith("““") })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AllSearchAppTest : AppJobScreens() {

    @Test
    fun allFindsAFunctionAndOpensIt() {
        openHome()
        click("전체")
        settle()
        // The catalog ends with the app's name under the last card.
        scrollTo("FLEX HELPER · 개인용 앱")
        type("기능 검색", "가격표")
        waitFor("검색 결과 1")
        click("그립 가격표")
        settle()
        waitFor("총 ${GripCatalog.grips.size}종 · 매장 가격표 기준")
        settle()
        shot("app", "all-search-opened")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class TabBackAppTest : AppJobScreens() {

    @Test
    fun tabSwitchAndBackReturnHome() {
        openHome()
        click("재고")
        settle()
        waitFor("아직 입고 기록이 없어요")
        assertFalse(shown("말로 물어보세요"))
        back()
        waitFor("말로 물어보세요")
        assertFalse(controller!!.get().isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ServerShellAppTest : AppJobScreens() {

    @Test
    fun signInShowsTheRoleHomeAndAModeSwitch() {
        signIn("pro1")
        // The pro mode's role home: its cards from the lesson and chat roles, its tabs.
        waitFor("프로 화면")
        settle()
        waitFor("오늘 레슨")
        assertTrue(texts().toString(), shown("새 신청") && shown("레슨") && !shown("예약"))
        shot("app", "server-pro-home")
        click("프로 화면")
        settle()
        clickInWindows("회원 화면")
        // The member mode: its own home card and tabs.
        waitFor("회원 화면")
        waitFor("예약")
        assertTrue(texts().toString(), shown("내 기록") && !shown("오늘 레슨"))
        shot("app", "server-member-home")
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            System.setProperty("velnerio.api.base.url", ShopServer.start())
            ShopServer.reset()
            ShopServer.addUser("pro1", PASSWORD, "김프로", listOf("member", "pro"))
        }

        @AfterClass @JvmStatic
        fun clearServer() {
            System.clearProperty("velnerio.api.base.url")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ServerAllAppTest : AppJobScreens() {

    @Test
    fun allListsTheRowsTheAdminMayUseWithTheirBadge() {
        signIn("boss1")
        waitFor("관리자 화면")
        // The 전체 tab carries the pending review's badge.
        waitFor("1")
        click("전체")
        settle()
        waitFor("AI 설정")
        type("기능 검색", "회원 연결")
        waitFor("회원 연결 확인")
        waitFor("1건 확인할 것")
        type("회원 연결", "권한")
        waitFor("사람·권한")
        // The local-only privacy row is left out in the server shell.
        type("권한", "개인정보")
        waitFor("찾는 기능이 없어요")
        shot("app", "server-all")
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            val base = ShopServer.start()
            System.setProperty("velnerio.api.base.url", base)
            ShopServer.reset()
            ShopServer.addUser("boss1", PASSWORD, "박사장", listOf("member", "admin"))
            // A member record the admin keeps, then a sign-up with its phone: one link review waits.
            val login = post("$base/api/v1/auth/login", """{"loginId":"boss1","password":"$PASSWORD"}""", null)
            val token = Regex("\"accessToken\":\"([^\"]+)\"").find(login)!!.groupValues[1]
            post("$base/api/v1/members", """{"name":"박회원","phone":"01033334444"}""", token)
            ShopServer.addUser("mem1", PASSWORD, "박회원", listOf("member"), "01033334444")
        }

        private fun post(url: String, body: String, token: String?): String {
            val http = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            http.requestMethod = "POST"
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json")
            token?.let { http.setRequestProperty("Authorization", "Bearer $it") }
            http.outputStream.use { it.write(body.toByteArray()) }
            return http.inputStream.use { it.readBytes().decodeToString() }
        }

        @AfterClass @JvmStatic
        fun clearServer() {
            System.clearProperty("velnerio.api.base.url")
        }
    }
}
