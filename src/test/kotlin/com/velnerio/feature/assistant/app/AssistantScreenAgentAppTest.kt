package com.velnerio.feature.assistant.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.velnerio.app.FlexApplication
import com.velnerio.feature.assistant.AssistantAppScreens
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The screen agent on the app's own screens: from Home the model reads the screen, taps the "전체"
 * tab by the id the read gave it, then opens the settings screen through FlexNavHost's screen host.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AssistantScreenAgentAppTest : AssistantAppScreens() {

    @Test
    fun theAgentReadsTapsAndOpensScreens() {
        startLocalAtHome()
        val allTab = mergedNodeShowing("전체").id

        askTyped("screen_read screen_tap id=$allTab open_screen ref=screen-settings 설정을 열었어요")
        val answer = answered()
        assertTrue(answer.toString(), answer.workedOnScreen)
        waitFor("소리로 듣기")
        shot("assistant", "agent-settings")
        // The tap went through the "전체" screen on the way: back leads there.
        back()
        waitFor("기능 검색")
    }

    /** The node the agent reads for [text]: the merged semantics tree, as a screen reader sees it. */
    private fun mergedNodeShowing(text: String): SemanticsNode {
        var hit: SemanticsNode? = null
        fun walk(node: SemanticsNode) {
            if (hit == null && node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) hit = node
            node.children.forEach(::walk)
        }
        fun views(view: View) {
            if (view is ViewRootForTest) walk(view.semanticsOwner.rootSemanticsNode)
            if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i))
        }
        views(root)
        return hit ?: throw AssertionError("\"$text\" not on screen")
    }
}
