package com.velnerio.feature.account

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.v2.createComposeRule
import com.velnerio.core.server.AuthState
import com.velnerio.core.ui.theme.FlexTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ShopServer

/** The gate and the sign-in, sign-up, first-admin and forced-password flows, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1400dp")
class AuthGateTest {
    @get:Rule
    val compose = createComposeRule()

    private fun gate(shop: AccountTestShop) {
        val feature = shop.feature()
        compose.setContent { FlexTheme { feature.Gate { Text("앱 화면") } } }
    }

    private fun user(shop: AccountTestShop) =
        (shop.auth.state.value as AuthState.SignedIn).user

    @Test
    fun signInOpensTheApp() {
        val shop = AccountTestShop()
        ShopServer.addUser("staff01", "pass-word-3", "김직원", listOf("member", "staff"))
        gate(shop)
        compose.await("FLEX HELPER에")
        compose.type(0, "Staff01")
        compose.type(1, "pass-word-3")
        compose.tap("로그인")
        compose.await("앱 화면")
        assertEquals("staff01", user(shop).loginId)
    }

    @Test
    fun firstAdminIsMadeWithTheInstallCode() {
        val shop = AccountTestShop()
        gate(shop)
        compose.tap("첫 관리자 만들기")
        compose.type(0, ShopServer.setupCode)
        compose.tap("다음")
        compose.type(0, "박사장")
        compose.type(1, "01012345678")
        compose.type(2, "19800101")
        compose.tap("다음")
        compose.type(0, "boss01")
        compose.type(1, "pass-word-9")
        compose.type(2, "pass-word-9")
        compose.tap("다음")
        compose.tap("전체 동의")
        compose.tap("관리자 만들기")
        compose.await("앱 화면")
        assertTrue(user(shop).isAdmin)
    }

    @Test
    fun signUpMakesAMember() {
        val shop = AccountTestShop()
        ShopServer.addUser("boss01", "pass-word-2", "박사장", listOf("member", "admin"))
        gate(shop)
        compose.tap("회원가입")
        compose.type(0, "홍길동")
        compose.type(1, "01022223333")
        compose.type(2, "19900517")
        compose.tap("다음")
        compose.type(0, "hong01")
        compose.await("쓸 수 있어요")
        compose.type(1, "golf-pass-7")
        compose.type(2, "golf-pass-7")
        compose.tap("다음")
        compose.tap("[필수] 만 14세 이상이에요")
        compose.tap("[필수] 개인정보 수집·이용 동의")
        compose.tap("가입하기")
        compose.await("앱 화면")
        assertEquals(listOf("member"), user(shop).roles)
    }

    @Test
    fun temporaryPasswordForcesANewOneFirst() {
        val bossPhone = AccountTestShop()
        ShopServer.addUser("boss01", "pass-word-2", "박사장", listOf("member", "admin"))
        val staffId = ShopServer.addUser("staff01", "pass-word-3", "김직원", listOf("member", "staff"))
        bossPhone.login("boss01", "pass-word-2")
        val temp = AccountTestShop.onMain { bossPhone.admin.tempPassword(staffId) }
        val shop = AccountTestShop(fresh = false)
        gate(shop)
        compose.await("FLEX HELPER에")
        compose.type(0, "staff01")
        compose.type(1, (temp as com.velnerio.core.server.ServerResult.Ok).value)
        compose.tap("로그인")
        compose.await("새 비밀번호를")
        compose.type(0, "fresh-pass-5")
        compose.type(1, "fresh-pass-5")
        compose.tap("비밀번호 바꾸기")
        compose.await("앱 화면")
        assertTrue(!user(shop).mustChangePassword)
    }
}
