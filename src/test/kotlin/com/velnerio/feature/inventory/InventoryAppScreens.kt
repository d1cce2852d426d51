package com.velnerio.feature.inventory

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
import com.velnerio.core.common.ScanStorage
import com.velnerio.feature.inventory.data.InventoryDatabase
import com.velnerio.feature.inventory.data.InventoryRepository
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRecord
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.llm.LlmStub

/**
 * The inventory jobs walked from MainActivity. Sheets and dialogs open windows of their own, so
 * these helpers look through every window the app has added, the topmost first.
 */
abstract class InventoryAppScreens : AppStartScreens() {

    protected val app: FlexApplication get() = ApplicationProvider.getApplicationContext()
    protected val today: LocalDate = LocalDate.now()

    /** The Room store the app's InventoryFeature reads in local mode (one database per process). */
    protected val repo: InventoryRepository by lazy { InventoryRepository(InventoryDatabase.get(app), ScanStorage(app)) }

    protected fun record(items: String, amount: Long?, category: InventoryCategory, date: LocalDate = today, image: String = "") =
        InventoryRecord(date = date, totalAmount = amount, itemsText = items, category = category, imagePath = image,
            createdAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis())

    /** A photo of a delivery note the way a phone would hold one. */
    protected fun photo(name: String): File {
        val bitmap = Bitmap.createBitmap(400, 560, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawRect(40f, 440f, 300f, 470f, Paint().apply { color = Color.BLACK })
        }
        return File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    /**
     * Local mode: onboarding "나중에 할게요" → Home → the 재고 tab. With [claude], the LLM stand-in
     * stands behind a Claude key logged in through the app's own AI service.
     */
    protected fun openInventoryTab(claude: Boolean = false) {
        openHome(claude)
        click("재고")
        settle()
    }

    /** Local mode: onboarding "나중에 할게요" → Home; [claude] as for [openInventoryTab]. */
    protected fun openHome(claude: Boolean = false) {
        nativeBuffersOnThisThread()
        if (claude) {
            System.setProperty("velnerio.anthropic.base.url", LlmStub.start())
        }
        launch()
        waitFor("나중에 할게요")
        click("나중에 할게요")
        settle()
        if (claude) offMain { app.container.aiService.login(AiProvider.CLAUDE, "sk-ant-api03-test-key-0001") }
    }

    /**
     * Robolectric's native graphics look up java.nio's buffer classes on first use; from a
     * background image-decoding thread that lookup can fail and abort the JVM
     * ("JniConstants: Class not found: java/nio/FloatBuffer"), so the test thread makes it first.
     */
    protected fun nativeBuffersOnThisThread() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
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

    protected fun everyText(): List<String> {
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

    protected fun awaitGone(text: String) = until("\"$text\" gone") { !seen(text) }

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

    /** Answers the activity the app started for a result (a picker or the save-as dialog). */
    protected fun answerPicker(vararg uris: Uri) {
        val activity = controller!!.get()
        lateinit var started: org.robolectric.shadows.ShadowActivity.IntentForResult
        until("a picker started") {
            idle()
            shadowOf(activity).peekNextStartedActivityForResult() != null
        }
        started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().apply {
            data = uris.first()
            if (uris.size > 1) clipData = ClipData.newRawUri(null, uris.first()).also { clip ->
                uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            }
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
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
