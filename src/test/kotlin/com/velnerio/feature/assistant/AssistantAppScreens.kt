package com.velnerio.feature.assistant

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.velnerio.app.AppStartScreens
import com.velnerio.app.FlexApplication
import com.velnerio.core.ai.AiProvider
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.llm.LlmStub

/**
 * The assistant's jobs walked from MainActivity: the app's own container, its Home voice card,
 * FlexNavHost's overlay and screen host, with the LLM stand-in behind the account's key.
 */
abstract class AssistantAppScreens : AppStartScreens() {

    protected val app: FlexApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * MainActivity launched after what the manifest's androidx.startup provider does on a device
     * (Robolectric starts no providers): without it the process lifecycle never starts, and the
     * assistant takes the app for one in the background.
     */
    protected fun launchApp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        launch()
    }

    /** Local mode: onboarding "나중에 할게요" → Home, then a Claude key logged in as the container holds it. */
    protected fun startLocalAtHome() {
        System.setProperty("velnerio.anthropic.base.url", LlmStub.start())
        launchApp()
        waitFor("나중에 할게요")
        click("나중에 할게요")
        settle()
        onMain { app.container.aiService.login(AiProvider.CLAUDE, "sk-ant-api03-test-key-0001") }
        waitFor("말로 물어보세요")
    }

    /** From the Home voice card to the overlay's keyboard, then the question sent. */
    protected fun askTyped(question: String) {
        click("말로 물어보세요")
        waitFor("키보드로 입력")
        click("키보드로 입력")
        waitFor("보내기")
        var field: SemanticsNode? = null
        nodes { n -> if (field == null && n.config.getOrNull(SemanticsActions.SetText) != null) field = n }
        field!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(question))
        idle()
        click("보내기")
    }

    /** Clicks [text] in the assistant's panel, which lies above the screen that may show the same text. */
    protected fun clickInPanel(text: String) {
        var node: SemanticsNode? = null
        nodes { n -> if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) node = n }
        while (node != null && node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node!!.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Moves the main clock until [done] holds (20 s of real time at most). */
    protected fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            idle()
            Thread.sleep(5)
        }
        assertTrue("$what: ${app.container.assistant.state.value.phase}", done())
    }

    protected fun answered(): AssistantAnswer {
        until("an answer") { app.container.assistant.state.value.phase.let { it is AssistantPhase.Answer || it is AssistantPhase.Error } }
        return (app.container.assistant.state.value.phase as? AssistantPhase.Answer)?.answer
            ?: throw AssertionError("no answer: ${app.container.assistant.state.value.phase}")
    }
}
