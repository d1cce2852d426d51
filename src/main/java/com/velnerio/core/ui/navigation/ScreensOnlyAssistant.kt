package com.velnerio.core.ui.navigation

import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.AssistantTool
import com.velnerio.core.ui.assistant.FeatureAssistant
import kotlinx.serialization.json.JsonObject

/**
 * A [FeatureAssistant] that contributes only **screens + navigation** to the AI screen map: it has
 * no tools and an empty prompt guide.
 *
 * [resolve] answers `nav:` actions; by default it resolves nothing.
 */
class ScreensOnlyAssistant(
    override val screens: List<AssistantScreen> = emptyList(),
    override val navScreens: List<String> = emptyList(),
    private val resolve: (action: String, arguments: JsonObject) -> Any? = { _, _ -> null },
) : FeatureAssistant {
    // Empty, so this assistant adds no prompt text and no tools, only screens.
    override val promptGuide: String = ""
    override val tools: List<AssistantTool> = emptyList()

    // The screen name is handed to resolve as its action; with the default resolver every lookup
    // returns null.
    override fun resolveNav(screen: String, args: JsonObject): Any? = resolve(screen, args)
}
