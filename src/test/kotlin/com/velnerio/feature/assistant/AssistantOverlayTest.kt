package com.velnerio.feature.assistant

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.ai.createAiService
import com.velnerio.feature.assistant.ui.AssistantOverlay
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The overlay FlexNavHost draws: the typing panel, a question sent from it, and back closing it. */
@RunWith(RobolectricTestRunner::class)
class AssistantOverlayTest {

    // Built before the rule starts, as the app builds it before any screen.
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val controller = AssistantController.create(app, createAiService(app), emptyList(), emptyList())

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun typedQuestionFromThePanelAndBackCloses() {
        compose.setContent { AssistantOverlay(controller, cardVisible = false, bottomInset = 0.dp, onBarHeightChanged = {}) }
        compose.runOnIdle { controller.switchToTyping() }
        compose.onNode(hasSetTextAction()).performTextInput("홈 화면 보여줘")
        compose.onNodeWithContentDescription("보내기").performClick()

        // No AI account is signed in on this device, so the panel says so and offers the account screen.
        compose.waitUntil(10_000) { controller.state.value.phase is AssistantPhase.Error }
        compose.onNodeWithText("AI 계정이 연결되지 않았어요").assertExists()
        assertEquals("홈 화면 보여줘", (controller.state.value.phase as AssistantPhase.Error).question)

        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.runOnIdle { assertEquals(AssistantPhase.Closed, controller.state.value.phase) }
    }
}
