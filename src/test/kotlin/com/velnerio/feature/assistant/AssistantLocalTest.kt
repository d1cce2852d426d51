package com.velnerio.feature.assistant

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.TestKeystore
import com.velnerio.core.ai.createAiService
import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.feature.inventory.assistant.InventoryAssistantEval
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.llm.LlmStub

/** The local engine (AssistantEngine over AiService) with inventory's tools, through the LLM stand-in. */
@RunWith(RobolectricTestRunner::class)
class AssistantLocalTest {

    private lateinit var controller: AssistantController
    private val opened = mutableListOf<AssistantNavEvent>()

    @Before
    fun setUp() {
        System.setProperty("velnerio.anthropic.base.url", LlmStub.start())
        val app = ApplicationProvider.getApplicationContext<Application>()
        startProcessLifecycle(app)
        TestKeystore.install()
        val ai = createAiService(app)
        onMain { ai.login(AiProvider.CLAUDE, "sk-ant-api03-test-key-0001") }
        controller = AssistantController.create(
            app, ai, listOf(InventoryAssistantEval.assistant()), listOf(AssistantScreen("screen-home", "홈", "home")),
        )
        CoroutineScope(Dispatchers.Main).launch { controller.navEvents.collect { opened += it } }
        controller.switchToTyping()
    }

    @Test
    fun typedQuestionRunsAFeatureToolAndOpensTheRecordItFound() {
        controller.submitText("search_inventory date_from=2026-11-03 date_to=2026-11-03 respond show=inv-9007 cards=inv-9003,inv-9007 11월 3일 입고 기록이에요")
        val answer = awaitAnswer(controller)
        assertEquals(listOf("inv-9003", "inv-9007"), answer.cards.map { it.ref })
        val show = answer.show ?: throw AssertionError("no screen to open: $answer")
        ShadowLooper.idleMainLooper(AssistantController.SHOW_DELAY_MILLIS + 100, TimeUnit.MILLISECONDS)
        assertEquals(listOf(show.route), opened.map { it.route })
    }

    @Test
    fun aSavedWriteIsUndone() {
        controller.submitText("""add_stock items=[{"name":"카스 500ml","quantity":24,"unit":"캔","category":"술"}] 카스 24캔 추가했어요""")
        val answer = awaitAnswer(controller)
        assertNotNull(answer.undo)
        controller.undo()
        val until = System.currentTimeMillis() + 10_000
        while ((controller.state.value.phase as AssistantPhase.Answer).undoing && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
        val undone = (controller.state.value.phase as AssistantPhase.Answer).answer
        assertEquals(AssistantController.UNDONE, undone.text)
        assertEquals(null, undone.undo)
    }
}
