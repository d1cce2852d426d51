package com.velnerio.feature.assistant

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.ai.createAiService
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.DefaultServerClient
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.platform.AndroidServerHttp
import com.velnerio.core.ui.assistant.AssistantScreen
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.llm.LlmStub
import stubs.server.ShopServer

/** Server mode: ServerAssistantEngine over /ai/assistant* of the stand-in shop server. */
@RunWith(RobolectricTestRunner::class)
class AssistantServerTest {

    @Test
    fun serverTurnSavesAWriteThatUndoReverts() {
        LlmStub.start()
        val base = ShopServer.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val http = AndroidServerHttp.create()
        val api = ServerApi(base, http)
        val session = SessionManager(api, InMemoryTokenVault())
        onMain {
            AuthRepository(api, session, DeviceInfo(name = "test", platform = "android"))
                .setup(ShopServer.setupCode, "owner", "pass-word-1", "사장", "01012345678", "1980-01-01")
            AdminRepository(api, session).setAiKey("sk-ant-shop-key")
        }
        val controller = AssistantController.create(
            app, createAiService(app), emptyList(), listOf(AssistantScreen("screen-home", "홈", "home")),
            server = DefaultServerClient(base, session, http), mode = { "admin" },
        )
        assertTrue(controller.serverMode)

        controller.switchToTyping()
        controller.submitText("add_member name=홍길순 phone=01099998888")
        val answer = awaitAnswer(controller)
        assertTrue(answer.toString(), answer.undo != null)

        controller.undo()
        val until = System.currentTimeMillis() + 10_000
        while ((controller.state.value.phase as AssistantPhase.Answer).undoing && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
        assertEquals("홍길순 님 등록을 되돌렸어요.", (controller.state.value.phase as AssistantPhase.Answer).answer.text)
    }
}
