package com.velnerio.feature.assistant.app

import com.velnerio.app.FlexApplication
import com.velnerio.feature.assistant.AssistantAppScreens
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Server mode: after sign-in, a question typed from the shell's voice card runs on the server engine
 * (POST /ai/assistant, /continue with the app's screen read, /undo of the stand-in shop server);
 * the member it saved is taken back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AssistantServerAppTest : AssistantAppScreens() {

    @Test
    fun serverTurnSavesAMemberThatUndoTakesBack() {
        launchApp()
        waitFor("아이디")
        type("아이디", "owner")
        type("비밀번호", ShopStandIn.PASSWORD)
        click("로그인")
        settle()
        waitFor("말로 물어보세요")
        assertTrue(app.container.assistant.serverMode)

        // screen_read goes back to the app as a client action (POST /ai/assistant/continue carries its result).
        askTyped("screen_read add_member name=홍길순 phone=01099998888")
        val answer = answered()
        assertTrue(answer.toString(), answer.workedOnScreen && answer.text.contains("홈"))
        settle()
        settle()
        shot("assistant", "server-1-saved")
        clickInPanel(answer.undo!!.label)
        waitFor("홍길순 님 등록을 되돌렸어요.")
        settle()
        shot("assistant", "server-2-undone")
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() { ShopStandIn.start() }

        @AfterClass @JvmStatic
        fun clearServer() { ShopStandIn.stop() }
    }
}
