package com.velnerio.feature.account

import android.app.Application
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.velnerio.core.server.AuthState
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.account.AccountTestShop.Companion.onMain
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ShopServer

/** The signed-in account and admin screens, each from its route in AccountFeature's graph. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1400dp")
class AccountScreensTest {
    @get:Rule
    val compose = createComposeRule()

    /** A shop with boss01 (admin) signed in on this phone, and staff-less member mem01. */
    private fun bossShop(): Pair<AccountTestShop, String> {
        val shop = AccountTestShop()
        ShopServer.addUser("boss01", "pass-word-2", "박사장", listOf("member", "admin"))
        val memberId = ShopServer.addUser("mem01", "pass-word-4", "이회원", listOf("member"), phone = "01044445555")
        shop.login("boss01", "pass-word-2")
        return shop to memberId
    }

    private fun users(shop: AccountTestShop) = (onMain { shop.admin.users() } as ServerResult.Ok).value

    @Test
    fun myAccountRequestsARoleAndWarnsOfUnsentRecordsOnLogout() {
        val shop = AccountTestShop()
        ShopServer.addUser("mem01", "pass-word-4", "이회원", listOf("member"))
        shop.login("mem01", "pass-word-4")
        compose.showGraph(shop.feature(LogoutHooks(unsentCount = { 2 })), MyAccountRoute)

        compose.await("직원으로 신청")
        compose.onAllNodesWithText("신청")[0].performClick()
        compose.tap("신청하기")
        compose.await("승인 대기")

        compose.tap("로그아웃")
        compose.await("아직 서버에 안 올라간 기록이 2개 있어요")
        compose.onAllNodesWithText("로그아웃")[1].performClick()
        compose.waitUntil(10_000) { shop.auth.state.value is AuthState.SignedOut }
    }

    @Test
    fun peopleApprovesARoleRequestWithItsPermissions() {
        val (shop, memberId) = bossShop()
        val memberPhone = AccountTestShop(fresh = false).apply { login("mem01", "pass-word-4") }
        onMain { memberPhone.auth.requestRole("staff", "주말 근무") }
        compose.showGraph(shop.feature(), PeopleRoute)

        compose.await("승인 대기 1")
        compose.tap("보기")
        compose.await("남긴 말: 주말 근무")
        compose.tap("승인")
        compose.await("이회원 님을 직원으로 승인했어요.")
        assertTrue(users(shop).first { it.id == memberId }.hasRole("staff"))
    }

    @Test
    fun personDetailSuspendsAfterConfirming() {
        val (shop, memberId) = bossShop()
        compose.showGraph(shop.feature(), PersonRoute(memberId))

        compose.tap("정지하기")
        compose.await("이회원 님을 정지할까요?")
        compose.waitForIdle()
        compose.onNode(hasText("정지하기") and hasAnySibling(hasText("정지할까요?", substring = true))).performClick()
        compose.await("다시 사용하게 하기")
        assertTrue(users(shop).first { it.id == memberId }.isSuspended)
    }

    @Test
    fun serverAiSettingsStoresTheSharedKey() {
        val (shop, _) = bossShop()
        compose.showGraph(shop.feature(), ServerAiRoute)

        compose.tap("키 넣기")
        compose.type(0, "sk-ant-shop-key-0123456789")
        compose.tap("저장")
        compose.await("연결 확인")
        assertTrue((onMain { shop.admin.aiSettings() } as ServerResult.Ok).value.key.set)
    }

    @Test
    fun linkReviewJoinsTheSignupToTheMemberRecord() {
        val (shop, _) = bossShop()
        shop.post("/members", """{"name":"최손님","phone":"01077778888"}""")
        val newcomer = AccountTestShop(fresh = false)
        onMain { newcomer.auth.signup("choi01", "golf-pass-8", "최손님", "01077778888", "1990-05-17") }
        compose.showGraph(shop.feature(), LinkReviewsRoute)

        compose.tap("같은 사람이에요")
        compose.await("연결했어요.")
        compose.await("확인할 것이 없어요")
    }

    @Test
    fun trashRestoresADeletedContract() {
        val (shop, _) = bossShop()
        shop.post("/contracts", """{"id":"c-1","name":"정계약","contractDate":"2026-12-01","amount":300000}""")
        onMain { shop.client.request("DELETE", "/contracts/c-1") { it } }
        compose.showGraph(shop.feature(), TrashRoute)

        compose.tap("계약 1")
        compose.await("정계약")
        compose.tap("되살리기")
        compose.await("되살렸어요.")
        compose.await("지운 계약이 없어요.")
    }

    @Test
    fun backupRunsNowAndIsListed() {
        val (shop, _) = bossShop()
        compose.showGraph(shop.feature(), BackupsRoute)

        compose.await("아직 백업이 없어요")
        compose.tap("지금 백업")
        compose.await("백업했어요.")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("년 ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun accessLogPagesByCursor() {
        val (shop, _) = bossShop()
        // Each member list read leaves one access-log line: 51 lines make a second page.
        repeat(51) { onMain { shop.client.request("GET", "/members") { it } } }
        compose.showGraph(shop.feature(), AccessLogRoute)

        compose.tap("더 보기")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("더 보기")).fetchSemanticsNodes().isEmpty() }
        assertTrue(compose.onAllNodes(hasText("박사장", substring = true)).fetchSemanticsNodes().size > 50)
    }
}
