package com.velnerio.app.eval

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.velnerio.app.FlexApplication
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.TestKeystore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import stubs.llm.LlmStub

@RunWith(RobolectricTestRunner::class)
class AssistantEvalReceiverTest {

    @Test
    fun broadcastRunsTheNamedCasesAndLogsOneLineEach() {
        System.setProperty("velnerio.anthropic.base.url", LlmStub.start())
        TestKeystore.install()
        val app = ApplicationProvider.getApplicationContext<Application>() as FlexApplication
        runBlocking { app.container.aiService.login(AiProvider.CLAUDE, "sk-ant-api03-test-key-0001") }

        app.sendBroadcast(
            Intent(AssistantEvalReceiver.ACTION).setPackage(app.packageName)
                .putExtra("tag", "t1").putExtra("cases", "nav-home, grip-price"),
        )
        val until = System.currentTimeMillis() + 20_000
        while (ShadowLog.getLogsForTag(AssistantEvalReceiver.TAG).none { it.msg.startsWith("FLEXEVAL done") } &&
            System.currentTimeMillis() < until
        ) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)

        val lines = ShadowLog.getLogsForTag(AssistantEvalReceiver.TAG).map { it.msg }
        val cases = lines.filter { it.startsWith("FLEXEVAL {") }
        assertEquals(lines.toString(), 2, cases.size)
        // Cases run in the golden set's order, not the order named.
        assertTrue(cases[0], cases[0].contains("\"case\":\"grip-price\"") && cases[0].contains("\"ok\":true"))
        assertTrue(cases[1], cases[1].contains("\"case\":\"nav-home\""))
        assertTrue(lines.last(), lines.last().startsWith("FLEXEVAL done tag=t1 answered=2"))
    }
}
