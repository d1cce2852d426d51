package com.velnerio.feature.account

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.velnerio.core.server.AuthState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ShopServer

/** My account from its route in AccountFeature's graph: the unsent-records branch of logout. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1400dp")
class AccountScreensTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun logoutWarnsOfUnsentRecords() {
        val shop = AccountTestShop()
        ShopServer.addUser("mem01", "pass-word-4", "이회원", listOf("member"))
        shop.login("mem01", "pass-word-4")
        compose.showGraph(shop.feature(LogoutHooks(unsentCount = { 2 })), MyAccountRoute)

        compose.tap("로그아웃")
        compose.await("아직 서버에 안 올라간 기록이 2개 있어요")
        compose.onAllNodesWithText("로그아웃")[1].performClick()
        compose.waitUntil(10_000) { shop.auth.state.value is AuthState.SignedOut }
    }
}
