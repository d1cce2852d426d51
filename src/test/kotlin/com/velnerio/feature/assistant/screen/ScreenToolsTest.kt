package com.velnerio.feature.assistant.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.velnerio.core.ai.AiToolCall
import com.velnerio.feature.assistant.onMain
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

// The screen agent's rules (the job itself runs from MainActivity in AssistantScreenAgentAppTest):
// phone numbers masked before the AI reads them, a locked button refused, a field typed into.
// A sandbox of its own: ComposeRootRegistry installs once per process, and a compose test rule
// elsewhere in a shared sandbox would have replaced its hook.
@Config(instrumentedPackages = ["com.velnerio.feature.assistant.screen"])
@RunWith(RobolectricTestRunner::class)
class ScreenToolsTest {

    private val slot = ScreenHostSlot().apply {
        attach(object : ScreenHost {
            override suspend fun open(route: Any): ScreenOpenResult = ScreenOpenResult.OPENED
            override suspend fun currentRoute(): String? = "home"
        })
    }

    private fun tools(): ScreenTools {
        ComposeRootRegistry.install()
        return ScreenTools(ComposeScreenDriver(), slot)
    }

    private fun ScreenTools.call(name: String, input: JsonObject = JsonObject(emptyMap())): JsonObject {
        val out = onMain { run(AiToolCall("c1", name, input), false, { null }, { it }) }
        return Json.parseToJsonElement(out.content).jsonObject
    }

    private fun JsonObject.idOf(label: String): Int =
        this["screen"]!!.jsonObject["elements"]!!.jsonArray.map { it.jsonObject }
            .first { it["label"]!!.jsonPrimitive.content == label }["id"]!!.jsonPrimitive.int

    @Test
    fun masksNumbersRefusesLockedButtonsAndTypes() {
        val tools = tools()
        var taps = 0
        var typed by mutableStateOf("")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Column {
                Text("연락처 010-1234-5678")
                Button(onClick = { taps++ }) { Text("저장") }
                Button(onClick = { taps += 100 }) { Text("기록 삭제") }
                var field by remember { mutableStateOf("") }
                TextField(value = field, onValueChange = { field = it; typed = it }, label = { Text("검색") })
            }
        }
        // Robolectric's window manager never tells the window it is shown, as a device's does.
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity.window.decorView.parent, "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true),
        )
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

        val screen = tools.call(ScreenTools.READ)
        val labels = screen["screen"]!!.jsonObject["elements"]!!.jsonArray.map { it.jsonObject["label"]!!.jsonPrimitive.content }
        assertTrue(labels.toString(), "연락처 연락처(끝 5678)" in labels)
        assertFalse(labels.any { "1234-5678" in it })

        tools.call(ScreenTools.TAP, buildJsonObject { put("id", screen.idOf("저장")) })
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(1, taps)

        val refused = tools.call(ScreenTools.TAP, buildJsonObject { put("id", screen.idOf("기록 삭제")) })
        assertEquals(true, refused["owner_must_do_it"]?.jsonPrimitive?.content?.toBoolean())
        assertEquals(1, taps)

        tools.call(ScreenTools.TYPE, buildJsonObject { put("id", screen.idOf("검색")); put("text", "홍길동") })
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals("홍길동", typed)
    }
}
