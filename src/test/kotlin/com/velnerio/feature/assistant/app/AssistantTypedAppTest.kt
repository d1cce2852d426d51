package com.velnerio.feature.assistant.app

import com.velnerio.app.FlexApplication
import com.velnerio.feature.assistant.AssistantAppScreens
import com.velnerio.feature.assistant.onMain
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A typed question from the Home voice card runs search_inventory; its answer card opens the record's screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AssistantTypedAppTest : AssistantAppScreens() {

    @Test
    fun typedQuestionCallsSearchInventoryAndTheCardOpensTheRecord() {
        startLocalAtHome()
        // The voice card's examples carry their own quote marks; the card adds none around them.
        nodes { n -> assertFalse(n.config.getOrNull(SemanticsProperties.Text).toString(), n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith("““") } == true) }
        // One record in the store the container's inventory feature holds, saved by its own tool.
        val inventory = app.container.features.first { it.id == "inventory" }.assistant!!
        onMain {
            inventory.tools.first { it.name == "add_stock" }
                .run(Json.parseToJsonElement("""{"items":[{"name":"떡볶이","quantity":3,"unit":"봉","category":"헤이밥"}]}""").jsonObject)
        }

        askTyped("search_inventory keyword=떡볶이 respond cards=inv-1 떡볶이 기록이에요")
        val answer = answered()
        assertEquals(listOf("inv-1"), answer.cards.map { it.ref })

        clickInPanel(answer.cards.single().card!!.title)
        settle()
        // The record's own page, with the answer folded into the bar above it.
        waitFor("기록 정보")
        shot("assistant", "typed-2-record")
    }
}
