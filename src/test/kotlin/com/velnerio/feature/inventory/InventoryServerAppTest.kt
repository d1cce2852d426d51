package com.velnerio.feature.inventory

import android.net.Uri
import androidx.room.Room
import com.velnerio.app.FlexApplication
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.DefaultServerClient
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.platform.AndroidServerHttp
import com.velnerio.feature.inventory.server.InventoryCacheDatabase
import com.velnerio.feature.inventory.server.RoomInventoryLocal
import com.velnerio.feature.inventory.server.ServerInventoryStore
import kotlinx.coroutines.flow.first
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.ShopServer

/**
 * Server mode from the sign-in gate: the shop's admin scans a photo in from the gallery, the
 * server's AI reads it, and save all goes out through ServerInventoryStore's outbox.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class InventoryServerAppTest : InventoryAppScreens() {

    @Test
    fun scannedRecordIsSentThroughTheOutbox() {
        val http = AndroidServerHttp.create()
        val api = ServerApi(base, http)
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
        await("재고")
        settle()
        tap("재고")
        tap("추가")
        tap("갤러리에서 가져오기")
        answer(startedForResult(), Uri.fromFile(photo("s1.jpg")))
        await("입고 내용 확인", timeoutMillis = 60_000)
        settle()
        shot("inventory", "server-scan-review")
        tap("저장")
        if (seen("비어 있는 항목이 있어요")) tap("그대로 저장")
        val feature = app.container.features.filterIsInstance<InventoryFeature>().single()
        until("outbox flushed") { offMain { feature.unsentCount().first() } == 0 && seen("품목명이나 금액으로 찾기") }

        // Another device's cache pulls the record back from the server through /sync.
        val other = ServerInventoryStore(
            DefaultServerClient(base, session, http), null,
            RoomInventoryLocal(Room.inMemoryDatabaseBuilder(app, InventoryCacheDatabase::class.java).build()),
            autoSyncEnabled = false,
        )
        offMain { other.sync() }
        assertEquals(1, offMain { other.observeRecords().first() }.size)
        assertTrue(offMain { feature.recent(5).first() }.isNotEmpty())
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
