package com.velnerio.feature.assistant.app

import com.velnerio.app.FlexApplication
import com.velnerio.feature.assistant.AssistantAppScreens
import com.velnerio.feature.assistant.AssistantController
import com.velnerio.feature.assistant.onMain
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** add_stock asked from the Home voice card saves a record at once; "되돌리기" on the answer takes it back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AssistantUndoAppTest : AssistantAppScreens() {

    @Test
    fun aWriteTheAssistantSavedIsUndone() {
        startLocalAtHome()
        askTyped("""add_stock items=[{"name":"카스 500ml","quantity":24,"unit":"캔","category":"술"}] 카스 24캔 추가했어요""")
        val answer = answered()
        assertEquals(1, records())
        settle()
        shot("assistant", "undo-1-saved")

        clickInPanel(answer.undo!!.label)
        waitFor(AssistantController.UNDONE)
        settle()
        shot("assistant", "undo-2-undone")
        assertEquals(0, records())
    }

    /** The inventory records the container's feature holds, counted by its own search tool. */
    private fun records(): Int = onMain {
        val inventory = app.container.features.first { it.id == "inventory" }.assistant!!
        inventory.tools.first { it.name == "search_inventory" }.run(JsonObject(emptyMap()))
    }.data["record_count"]!!.jsonPrimitive.int
}
