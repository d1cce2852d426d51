package com.velnerio.feature.lesson

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.velnerio.app.AppStartScreens
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import stubs.server.ShopServer

/**
 * The roles jobs walked from MainActivity in server mode: the stand-in shop server (stubs/server),
 * the app's sign-in gate, then the server shell. Each subclass is one job with one test. Sheets and
 * dialogs are windows of their own, so these helpers read every window the app has open, and wait
 * in real time, since the server answers on its own threads.
 */
abstract class RoleAppTest : AppStartScreens() {

    /** Launches the app and signs in through its gate as [loginId] (made with StandIn.user). */
    protected fun signIn(loginId: String) {
        launch()
        see("아이디")
        enter("아이디", loginId)
        enter("비밀번호", StandIn.PASSWORD)
        tap("로그인")
        see("홈", 20_000)
    }

    /** Opens the shell's tab [label] (the bottom bar's item, the last node showing it). */
    protected fun tab(label: String) {
        see(label)
        clickNode(all { it.has(label) }.last(), label)
        settle()
    }

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance)
        @Suppress("UNCHECKED_CAST")
        return (views as List<View>).toList().ifEmpty { listOf(root) }
    }

    private fun composeRoots(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        windows().forEach(::walk)
        return found
    }

    /** Runs what is due and lays out every window's Compose root. */
    protected fun pump() {
        idle()
        composeRoots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun step() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        pump()
    }

    private fun SemanticsNode.has(text: String, part: Boolean = false): Boolean {
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        return texts.any { if (part) text in it else it == text }
    }

    private fun all(match: (SemanticsNode) -> Boolean): List<SemanticsNode> {
        val hits = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            if (match(node)) hits += node
            node.children.forEach(::walk)
        }
        composeRoots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return hits
    }

    protected fun showing(text: String, part: Boolean = false) = all { it.has(text, part) }.isNotEmpty()

    /** Waits until some window shows [text] (or a part of a text or label, with [part]). */
    protected fun see(text: String, timeoutMillis: Long = 15_000, part: Boolean = false) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            pump()
            if (showing(text, part)) return
            step()
        }
        shot("failed", text)
        assertTrue("\"$text\" never shown; on screen: ${texts()}", false)
    }

    /** Waits until no window shows [text]. */
    protected fun gone(text: String, timeoutMillis: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (showing(text)) {
            assertTrue("\"$text\" still shown; on screen: ${texts()}", System.currentTimeMillis() < end)
            step()
        }
    }

    /** Waits for [text] and clicks the nearest clickable node holding it (the first one shown). */
    protected fun tap(text: String, part: Boolean = false) {
        see(text, part = part)
        clickNode(all { it.has(text, part) }.first(), text)
        settle()
        pump()
    }

    private fun clickNode(hit: SemanticsNode, text: String) {
        var node: SemanticsNode? = hit
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        assertTrue("nothing clickable holds \"$text\"", node != null)
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }

    /** Clicks the last node whose content description holds [part] (the top window's, when several show it). */
    protected fun tapDesc(part: String) {
        see(part, part = true)
        clickNode(all { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { part in it } }.last(), part)
        settle()
        pump()
    }

    /** Clicks the last node showing [text] (a sheet's button over a page's). */
    protected fun tapLast(text: String) {
        see(text)
        clickNode(all { it.has(text) }.last(), text)
        settle()
        pump()
    }

    /** Types [value] into the last text field on screen (a sheet's field without a label). */
    protected fun enterLast(value: String) {
        val field = until { all { it.config.getOrNull(SemanticsActions.SetText) != null }.lastOrNull() }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        pump()
    }

    /** The first Monday-to-Friday day (the pro's default hours) at least [days] days after today. */
    protected fun nextWeekday(days: Int = 1): kotlinx.datetime.LocalDate {
        val today = com.velnerio.core.ui.time.SeoulTime.date(System.currentTimeMillis())
        return generateSequence(com.velnerio.core.ui.time.SeoulTime.plusDays(today, days)) { com.velnerio.core.ui.time.SeoulTime.plusDays(it, 1) }
            .first { com.velnerio.core.ui.time.SeoulTime.weekdayNumber(it) <= 5 }
    }

    /** Long-presses the node holding [text]. */
    protected fun press(text: String) {
        see(text)
        var node: SemanticsNode? = all { it.has(text) }.first()
        while (node != null && node.config.getOrNull(SemanticsActions.OnLongClick) == null) node = node.parent
        assertTrue("nothing long-clickable holds \"$text\"", node != null)
        node!!.config[SemanticsActions.OnLongClick].action!!.invoke()
        settle()
        pump()
    }

    /** Types [value] into the text field that shows or is labelled [label]. */
    protected fun enter(label: String, value: String) {
        see(label)
        var node: SemanticsNode? = all { it.has(label) }.first()
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        assertTrue("no text field holds \"$label\"", node != null)
        node!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        pump()
    }

    /** Scrolls the first vertical list by [by] pixels at a time until [text] is shown. */
    protected fun scrollUntil(text: String, by: Float = 600f) {
        repeat(40) {
            if (showing(text)) return
            val list = all { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null && it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            list.firstOrNull()?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, by)
            // The scroll animates; let it run its frames before the next one takes over.
            repeat(5) { step() }
        }
        see(text)
    }

    /** Every text and label on screen (for failure messages). */
    protected fun texts(): List<String> = all { true }.flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
    }

    /** Waits (in real time) until [read] gives a value, pumping the app meanwhile. */
    protected fun <T : Any> until(timeoutMillis: Long = 15_000, read: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            read()?.let { return it }
            assertTrue("timed out; on screen: ${texts()}", System.currentTimeMillis() < end)
            step()
        }
    }

    companion object {
        // The mode is read when the application builds its container, before any test method.
        @BeforeClass @JvmStatic
        fun startServer() {
            System.setProperty("velnerio.api.base.url", ShopServer.start())
            StandIn.reset()
        }

        @AfterClass @JvmStatic
        fun clearServer() {
            System.clearProperty("velnerio.api.base.url")
        }
    }
}
