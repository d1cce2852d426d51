package com.velnerio.feature.contract

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.velnerio.app.AppStartScreens
import com.velnerio.app.FlexApplication
import com.velnerio.core.ai.AiProvider
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractStore
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.keystore.PhoneKeystore
import stubs.llm.LlmStub

/**
 * The contract and member jobs walked from MainActivity. Sheets and dialogs open windows of their
 * own, so these helpers look through every window the app has added, the topmost first.
 */
abstract class ContractAppScreens : AppStartScreens() {

    protected val app: FlexApplication get() = ApplicationProvider.getApplicationContext()

    /** The contracts the app's own contract feature holds, as AppContainer built it. */
    protected val contracts: ContractStore
        get() = app.container.features.filterIsInstance<ContractFeature>().single().repository

    protected fun seedContracts(): List<Long> = runBlocking {
        val today = LocalDate.now()
        listOf(
            contracts.insert(ContractRecord(name = "홍길동", phone = "01012345678", amount = 300_000, contractDate = today.minusMonths(1))),
            contracts.insert(ContractRecord(name = "홍길동", phone = "01012345678", amount = 200_000, contractDate = today.withDayOfMonth(1))),
            contracts.insert(ContractRecord(name = "김민준", phone = "01099998888", amount = 450_000, contractDate = today.minusMonths(2))),
        )
    }

    /** Local mode: onboarding "나중에 할게요" (shown while no AI is connected) → Home → the [tab] tab. */
    protected fun openTab(tab: String) {
        launch()
        until("onboarding or Home") { shown("나중에 할게요") || shown("전체") }
        if (shown("나중에 할게요")) click("나중에 할게요")
        settle()
        click(tab)
        settle()
    }

    /** A photo of a contract page the way a phone would hold one. */
    protected fun photo(name: String): File {
        val bitmap = Bitmap.createBitmap(400, 560, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawRect(40f, 440f, 300f, 470f, Paint().apply { color = Color.BLACK })
        }
        return File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    /** The LLM stand-in behind a Claude key, logged in through the app's own AI service. */
    protected fun claudeLoggedIn() {
        System.setProperty("velnerio.anthropic.base.url", LlmStub.start())
        PhoneKeystore.install()
        offMain { app.container.aiService.login(AiProvider.CLAUDE, "sk-ant-api03-test-key-0001") }
    }

    protected fun locate(text: String, substring: Boolean = false): SemanticsNode? {
        var hit: SemanticsNode? = null
        val match = { s: String -> if (substring) s.contains(text) else s == text }
        nodes { n ->
            if (hit == null && (
                    n.config.getOrNull(SemanticsProperties.Text)?.any { match(it.text) } == true ||
                        n.config.getOrNull(SemanticsProperties.EditableText)?.text?.let(match) == true ||
                        n.config.getOrNull(SemanticsProperties.ContentDescription)?.any(match) == true
                    )
            ) hit = n
        }
        return hit
    }

    protected fun seen(text: String, substring: Boolean = false) = locate(text, substring) != null

    private fun everyText(): List<String> {
        val shown = mutableListOf<String>()
        nodes { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { shown += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { shown += "<${it.text}>" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { shown += "[$it]" }
        }
        return shown
    }

    /** Moves the clock until [done] holds (real time too, for work on other threads). */
    protected fun until(what: String, timeoutMillis: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            idle()
            Thread.sleep(10)
        }
        if (!done()) shot("failed", what)
        assertTrue("$what; on screen: ${everyText()}", done())
    }

    protected fun await(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) =
        until("\"$text\" shown", timeoutMillis) { seen(text, substring) }

    /** Taps the nearest clickable holder of [text], in the topmost window that shows it. */
    protected fun tap(text: String, substring: Boolean = false) {
        await(text, substring)
        var node = locate(text, substring)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        assertTrue("nothing clickable holds \"$text\"; on screen: ${everyText()}", node != null)
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        repeat(8) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); idle() }
    }

    /** Types [value] into the field that shows or is labelled [text]. */
    protected fun enter(text: String, value: String) {
        await(text)
        var node = locate(text)
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        assertTrue("no text field holds \"$text\"", node != null)
        node!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** The activity the app started for a result (a picker or the save-as prompt). */
    protected fun startedForResult(): Intent {
        val activity = controller!!.get()
        until("an activity started for a result") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** Answers [started] as the picker would, with [uris]. */
    protected fun answer(started: Intent, vararg uris: Uri) {
        val data = Intent().apply {
            data = uris.first()
            if (uris.size > 1) clipData = ClipData.newRawUri(null, uris.first()).also { clip ->
                uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            }
        }
        shadowOf(controller!!.get()).receiveResult(started, Activity.RESULT_OK, data)
        idle()
    }

    /** Runs [block] off the main thread while this thread drives the main looper. */
    protected fun <T> offMain(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Default).async { block() }
        val end = System.currentTimeMillis() + 20_000
        while (!result.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        return runBlocking { result.await() }
    }
}
