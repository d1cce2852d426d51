package com.velnerio.app.eval

import android.content.ComponentName
import android.content.Intent
import com.velnerio.app.FlexApplication
import com.velnerio.feature.assistant.AssistantAppScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The eval broadcast com.velnerio.app.ASSIST_EVAL, sent to the running app, runs two named cases and logs FLEXEVAL lines. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AssistantEvalAppTest : AssistantAppScreens() {

    @Test
    fun broadcastRunsTheNamedCasesAndLogsOneLineEach() {
        startLocalAtHome()
        // Its doc sends it from the shell (am broadcast -a …), which reaches only an exported receiver.
        assertTrue(app.packageManager.getReceiverInfo(ComponentName(app, AssistantEvalReceiver::class.java), 0).exported)
        app.sendBroadcast(Intent(AssistantEvalReceiver.ACTION).putExtra("tag", "t1").putExtra("cases", "nav-home, grip-price"))
        until("the eval run") { lines().any { it.startsWith("FLEXEVAL done") } }

        val cases = lines().filter { it.startsWith("FLEXEVAL {") }
        assertEquals(2, cases.size)
        // Cases run in the golden set's order, not the order named.
        assertTrue(cases[0], cases[0].contains("\"case\":\"grip-price\"") && cases[0].contains("\"ok\":true"))
        assertTrue(cases[1], cases[1].contains("\"case\":\"nav-home\""))
        assertTrue(lines().last(), lines().last().startsWith("FLEXEVAL done tag=t1 answered=2"))
    }

    private fun lines() = ShadowLog.getLogsForTag(AssistantEvalReceiver.TAG).map { it.msg }
}
