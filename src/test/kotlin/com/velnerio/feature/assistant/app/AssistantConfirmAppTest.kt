package com.velnerio.feature.assistant.app

import com.velnerio.app.FlexApplication
import com.velnerio.feature.assistant.AssistantAppScreens
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Server mode: a write the server only proposes (delete_contract) shows a confirm card; "삭제" on it
 * goes through POST /ai/assistant/confirm, and only then is the contract gone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AssistantConfirmAppTest : AssistantAppScreens() {

    @Test
    fun aProposedDeleteIsDoneOnlyWhenConfirmed() {
        launchApp()
        waitFor("아이디")
        type("아이디", "owner")
        type("비밀번호", ShopStandIn.PASSWORD)
        click("로그인")
        settle()
        waitFor("말로 물어보세요")

        askTyped("""delete_contract name="홍길동" 계약서 지워줘""")
        val answer = answered()
        assertEquals("홍길동 님 계약서 삭제", answer.confirm?.title)
        assertTrue(contractLive())
        settle()
        shot("assistant", "confirm-1-asked")

        clickInPanel(answer.confirm!!.confirmLabel)
        waitFor("홍길동 님 계약서를 휴지통으로 옮겼어요.")
        assertTrue(!contractLive())
    }

    private fun contractLive() = ShopStandIn.call("GET", "/contracts/ct-1", "").contains("\"deleted\":false")

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            ShopStandIn.start()
            ShopStandIn.call("POST", "/contracts", """{"id":"ct-1","name":"홍길동","phone":"01055556666","contractDate":"2026-11-02","amount":300000}""")
        }

        @AfterClass @JvmStatic
        fun clearServer() { ShopStandIn.stop() }
    }
}
