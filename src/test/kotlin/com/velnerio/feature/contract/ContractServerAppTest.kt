package com.velnerio.feature.contract

import android.net.Uri
import com.velnerio.app.FlexApplication
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.DefaultServerClient
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.platform.AndroidServerHttp
import kotlinx.coroutines.flow.first
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.ShopServer

/**
 * Server mode from the sign-in gate: the admin scans a contract from the gallery, the server's AI
 * reads it, and the save goes to the server through ServerContractStore's file outbox.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ContractServerAppTest : ContractAppScreens() {

    @Test
    fun scannedContractReachesTheServer() {
        val api = ServerApi(base, AndroidServerHttp.create())
        val session = SessionManager(api, InMemoryTokenVault())
        offMain {
            AuthRepository(api, session, DeviceInfo(name = "test", platform = "android"))
                .setup(ShopServer.setupCode, "owner", "pass-word-1", "사장", "01012345678", "1980-01-01")
            AdminRepository(api, session).setAiKey("sk-ant-shop-key")
        }
        launch()
        waitFor("아이디")
        type("아이디", "owner")
        type("비밀번호", "pass-word-1")
        click("로그인")
        await("계약서")
        settle()
        tap("계약서")
        tap("계약서 스캔")
        tap("갤러리에서 가져오기")
        answer(startedForResult(), Uri.fromFile(photo("server.jpg")))
        await("다시 분석", timeoutMillis = 60_000)
        tap("이름")
        await("이름 수정")
        enter("홍길동", "서버회원")
        tap("확인")
        tap("저장")

        val feature = app.container.features.filterIsInstance<ContractFeature>().single()
        until("sent") { seen("서버회원") && offMain { feature.unsentCount().first() } == 0 }
        val onServer = offMain { DefaultServerClient(base, session, AndroidServerHttp.create()).request("GET", "/contracts", decode = { it }) }
        assertTrue(onServer.toString(), (onServer as ServerResult.Ok).value.contains("서버회원"))
        shot("contract", "server-saved")
    }

    companion object {
        private lateinit var base: String

        // The mode is read when the application builds its container, before any test method.
        @BeforeClass @JvmStatic
        fun startServer() {
            base = ShopServer.start()
            ShopServer.reset()
            System.setProperty("velnerio.api.base.url", base)
        }

        @AfterClass @JvmStatic
        fun clearServer() {
            System.clearProperty("velnerio.api.base.url")
        }
    }
}
