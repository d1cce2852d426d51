package com.velnerio.app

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
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Walks that find what they press by its text (or a part of it) in every window, topmost first,
 * wait with the clock, answer the pickers the app starts and run work off the main thread.
 */
abstract class TextAppScreens : AppStartScreens() {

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
        frames(8)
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

    /** A photo of a page (a contract, a delivery note) the way a phone would hold one. */
    protected fun photo(name: String): File {
        val bitmap = Bitmap.createBitmap(400, 560, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawRect(40f, 440f, 300f, 470f, Paint().apply { color = Color.BLACK })
        }
        return File(ApplicationProvider.getApplicationContext<FlexApplication>().cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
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
