package com.velnerio.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.ShopServer

/**
 * The README's start command: MainActivity launched as a phone launches it, in local mode and in
 * server mode against the shop server stand-in, with a PNG of each screen it shows saved under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartScreensTest {

    private val modeRule = TestRule { base, description ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                // The mode is chosen before the application and its container are created.
                if (description.methodName.startsWith("server")) {
                    System.setProperty("velnerio.api.base.url", ShopServer.start())
                } else {
                    System.clearProperty("velnerio.api.base.url")
                }
                base.evaluate()
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(modeRule).around(compose)

    @After
    fun clearMode() {
        System.clearProperty("velnerio.api.base.url")
    }

    @Test
    fun localModeStartsAtOnboardingThenHomeAndAll() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("나중에 할게요")).fetchSemanticsNodes().isNotEmpty() }
        shot("local", "1-onboarding")
        compose.onAllNodesWithText("나중에 할게요")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("업무 도구")).fetchSemanticsNodes().isNotEmpty() }
        shot("local", "2-home")
        compose.onAllNodesWithText("전체")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("기능 검색")).fetchSemanticsNodes().isNotEmpty() }
        shot("local", "3-all")
    }

    @Test
    fun serverModeStartsAtTheSignInGate() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("로그인")).fetchSemanticsNodes().isNotEmpty() }
        shot("server", "1-sign-in")
        assertTrue(compose.activity.isTaskRoot)
    }

    private fun shot(mode: String, name: String) {
        compose.waitForIdle()
        val dir = File("target/screens/$mode").apply { mkdirs() }
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
