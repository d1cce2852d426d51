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
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.ShopServer

/**
 * The README's start command: MainActivity launched as a phone launches it, in local mode and in
 * server mode against the shop server stand-in, with a PNG of each screen it shows saved under
 * target/screens/. (The app's own screen agent takes the Compose root callback, so this drives the
 * semantics tree directly instead of through a Compose test rule.)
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
    fun serverModeStartsAtTheSignInGate() {
        launch()
        waitFor("로그인")
        shot("server", "1-sign-in")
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
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private val root: View get() = controller!!.get().window.decorView

    /** Lets the navigation and its animations finish. */
    protected fun settle() {
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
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

    protected fun click(text: String) {
        var node = find(text)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        assertTrue("nothing clickable holds \"$text\"", node != null)
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun find(text: String): SemanticsNode? {
        var hit: SemanticsNode? = null
        nodes { n ->
            if (hit == null && n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) hit = n
        }
        return hit
    }

    private fun nodes(visit: (SemanticsNode) -> Unit) {
        fun walk(node: SemanticsNode) {
            visit(node)
            node.children.forEach(::walk)
        }
        fun views(view: View) {
            if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i))
        }
        views(root)
    }

    protected fun shot(mode: String, name: String) {
        idle()
        val view = root
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val dir = File("target/screens/$mode").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
