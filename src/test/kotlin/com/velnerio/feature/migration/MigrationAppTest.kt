/*
 * Writes two contracts into the phone's local contract database, then launches the app against
 * ShopServer and signs in as the admin boss01. The admin runs the move from the All tab through
 * its intro, upload, compare and confirm screens. The test then signs in again with its own
 * session and reads /contracts to check the name arrived on the server. The companion starts the
 * server and sets the base-URL property before any test, because the app reads it when it builds
 * its container.
 */
package com.velnerio.feature.migration

import androidx.test.core.app.ApplicationProvider
import com.velnerio.app.AppStartScreens
import com.velnerio.app.FlexApplication
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.DefaultServerClient
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.platform.AndroidServerHttp
import com.velnerio.feature.contract.data.ContractDatabase
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractRepository
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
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
 * Server mode from the sign-in gate: the admin opens All → "이 폰의 기록을 서버로 옮기기", and the
 * contracts this phone kept in local mode are read, uploaded, finalized, compared and confirmed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MigrationAppTest : AppStartScreens() {

    @Test
    fun phoneContractsAreMovedToTheServer() {
        val app = ApplicationProvider.getApplicationContext<FlexApplication>()
        // What the phone holds from local mode: contracts.db as the contract feature writes it.
        val phone = ContractRepository(ContractDatabase.get(app).contractDao(), ScanStorage(app))
        // Two records for the same person with different amounts and dates, so the intro should
        // count 2건.
        runBlocking {
            phone.insert(ContractRecord(name = "홍길동", phone = "01012345678", amount = 300_000, contractDate = LocalDate.of(2026, 11, 3)))
            phone.insert(ContractRecord(name = "홍길동", phone = "01012345678", amount = 200_000, contractDate = LocalDate.of(2026, 12, 1)))
        }
        launch()
        waitFor("아이디")
        type("아이디", "boss01")
        type("비밀번호", "pass-word-2")
        click("로그인")
        waitFor("전체")
        settle()
        click("전체")
        settle()
        type("기능 검색", "옮기기")
        settle()
        waitFor("이 폰의 기록을 서버로 옮기기")
        click("이 폰의 기록을 서버로 옮기기")
        settle()
        waitFor("옮길 것")
        waitFor("2건")
        shot("migration", "1-intro")
        click("옮기기 시작")
        // The long timeout covers the upload, finalize and compare round trips to the server.
        waitFor("폰과 서버가 모두 같아요.", 60_000)
        shot("migration", "2-compare")
        click("확인했어요")
        waitFor("옮기기를 마쳤어요.")

        // A separate ServerApi and session with an in-memory vault, apart from the app's own, read
        // back what the server stored.
        val api = ServerApi(base, AndroidServerHttp.create())
        val session = SessionManager(api, InMemoryTokenVault())
        val onServer = runBlocking {
            session.load()
            AuthRepository(api, session, DeviceInfo(name = "t", platform = "android")).login("boss01", "pass-word-2")
            (DefaultServerClient(base, session, AndroidServerHttp.create()).request("GET", "/contracts", decode = { it }) as ServerResult.Ok).value
        }
        // The raw response body is searched for the name and also serves as the failure message.
        assertTrue(onServer, onServer.contains("홍길동"))
    }

    companion object {
        /**
         * Kept so the check at the end of the test can reach the same server.
         */
        private lateinit var base: String

        // The mode is read when the application builds its container, before any test method.
        @BeforeClass @JvmStatic
        fun startServer() {
            base = ShopServer.start()
            ShopServer.reset()
            // boss01 has the admin role, which the move flow is opened with.
            ShopServer.addUser("boss01", "pass-word-2", "박사장", listOf("member", "admin"))
            System.setProperty("velnerio.api.base.url", base)
        }

        @AfterClass @JvmStatic
        fun clearServer() {
            System.clearProperty("velnerio.api.base.url")
        }
    }
}
