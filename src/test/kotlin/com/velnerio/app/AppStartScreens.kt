package com.velnerio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.velnerio.app.server.ServerContainer
import com.velnerio.core.server.AuthState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.GraphicsMode
import stubs.keystore.PhoneKeystore
import stubs.server.ShopServer

/**
 * The README's start command: MainActivity launched as a phone launches it, in local mode and in
 * server mode against the shop server stand-in, with a PNG of each screen it shows saved under
 * target/screens/. (The app's own screen agent takes the Compose root callback, so this drives the
 * semantics tree directly instead of through a Compose test rule.) Compose keeps the first
 * activity's frame clock for the whole JVM, so each test class launches MainActivity once.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartLocalTest : AppStartScreens() {

    @Test
    fun localModeStartsAtOnboardingThenHome() {
        launch()
        waitFor("나중에 할게요")
        shot("local", "1-onboarding")
        click("나중에 할게요")
        settle()
        shot("local", "2-home")
        assertTrue(controller!!.get().isTaskRoot)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartServerTest : AppStartScreens() {

    @Test
    fun serverModeStartsAtTheSignInGateAndKeepsTheSession() {
        ShopServer.addUser("staff01", "pass-word-3", "김직원", listOf("member", "staff"))
        launch()
        waitFor("아이디")
        waitFor("비밀번호")
        shot("server", "1-sign-in")
        type("아이디", "staff01")
        type("비밀번호", "pass-word-3")
        click("로그인")
        waitFor("전체")
        shot("server", "2-signed-in")
        val app = controller!!.get().application as FlexApplication
        assertFalse(app.container.server!!.session.storageProblem.value)
        // The next start of the app builds its container anew and reads the session back from the phone.
        val next = ServerContainer(app, ShopServer.start(), CoroutineScope(Dispatchers.IO))
        val end = System.currentTimeMillis() + 10_000
        while (next.session.state.value is AuthState.Loading && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(next.session.state.value.toString(), next.session.state.value is AuthState.SignedIn)
    }

    companion object {
        // The mode is read when the application builds its container, before any test method.
        @BeforeClass @JvmStatic
        fun startServer() {
            System.setProperty("velnerio.api.base.url", ShopServer.start())
        }

        @AfterClass @JvmStatic
        fun clearServer() {
            System.clearProperty("velnerio.api.base.url")
        }
    }
}

abstract class AppStartScreens {

    protected var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    protected fun launch() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        // The phone's part: its key store is there before the app runs (the session and the AI key use it).
        PhoneKeystore.install()
        // Robolectric's native graphics look up java.nio's buffer classes on first use, which can abort
        // the JVM when that first use is an image decoded on a background thread: do it here first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        // Frames run only as the test moves the clock, so endless animations can't keep idle() busy.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    protected val root: View get() = controller!!.get().window.decorView

    /** Lets the navigation and its animations finish. */
    protected fun settle() = frames(30)

    /** Moves the clock [n] frames of 100 ms, running what is due and laying the roots out after each. */
    protected fun frames(n: Int) = repeat(n) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        idle()
    }

    /**
     * Runs what is due and lays the Compose roots out: Robolectric draws no window frames, so a
     * Compose root that only invalidated would otherwise never measure again.
     */
    protected fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Compose roots of every window, topmost first: sheets, dialogs and popups have their own. */
    protected fun roots(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun views(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i))
        }
        val global = Class.forName("android.view.WindowManagerGlobal")
        val windows = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        (windows.filterIsInstance<View>().reversed().ifEmpty { listOf(root) }).forEach(::views)
        return found
    }

    protected fun waitFor(text: String, timeoutMillis: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            idle()
            if (find(text) != null) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
        val shown = mutableListOf<String>()
        nodes { n -> n.config.getOrNull(SemanticsProperties.Text)?.forEach { shown += it.text } }
        val views = mutableListOf<String>()
        fun list(v: View, depth: Int) {
            views += "  ".repeat(depth) + v.javaClass.simpleName + " " + v.visibility + " " + v.width + "x" + v.height
            if (v is ViewGroup) for (i in 0 until v.childCount) list(v.getChildAt(i), depth + 1)
        }
        list(root, 0)
        shot("failed", text)
        assertTrue("\"$text\" never shown; on screen: $shown; views: $views", false)
    }

    /** True when some node shows [text] (or is labelled with it). */
    protected fun shown(text: String): Boolean = find(text) != null

    /** Types [value] into the text field that shows or is labelled [text]. */
    protected fun type(text: String, value: String) {
        var node = find(text)
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        assertTrue("no text field holds \"$text\"", node != null)
        node!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Scrolls the first scrollable list down until [text] is composed, then lets it settle. */
    protected fun scrollTo(text: String) {
        repeat(30) {
            if (find(text) != null) return
            // The largest vertical list; its scroll is animated, so the clock moves after it.
            var list: SemanticsNode? = null
            nodes { n ->
                if (n.config.getOrNull(SemanticsActions.ScrollBy) != null &&
                    n.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null &&
                    (list == null || n.size.height > list!!.size.height)
                ) list = n
            }
            list?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, 600f)
            frames(5)
        }
        waitFor(text)
    }

    /** The system back gesture. */
    protected fun back() {
        controller!!.get().onBackPressedDispatcher.onBackPressed()
        settle()
    }

    protected fun click(text: String) {
        var node = find(text)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        assertTrue("nothing clickable holds \"$text\"", node != null)
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    protected fun find(text: String): SemanticsNode? {
        var hit: SemanticsNode? = null
        nodes { n ->
            if (hit == null && (
                    n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
                        n.config.getOrNull(SemanticsProperties.EditableText)?.text == text ||
                        n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
                    )
            ) hit = n
        }
        return hit
    }

    protected fun nodes(visit: (SemanticsNode) -> Unit) {
        fun walk(node: SemanticsNode) {
            visit(node)
            node.children.forEach(::walk)
        }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    protected fun shot(mode: String, name: String) {
        // The clock moves first, so entrance animations have finished when the screen is drawn.
        frames(5)
        val view = root
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val dir = File("target/screens/$mode").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
