package com.velnerio.core.ui.assistant

import kotlinx.serialization.json.JsonObject

/**
 * The shape a feature implements so the assistant can drive it as tools: a
 * [promptGuide] for the model and the registered [tools].
 *
 * [resolveNav] maps a ref the model passes back to this feature's route, or
 * returns null when the ref isn't one of this feature's.
 */
interface FeatureAssistant {
    /** Guidance text for the model about this feature. */
    val promptGuide: String

    /** The capabilities the model can invoke. */
    val tools: List<AssistantTool>

    /**
     * Resolves the model-emitted jump [screen] + [args]
     * to this feature's navigation route, or null if it isn't one of this
     * feature's refs.
     */
    fun resolveNav(screen: String, args: JsonObject): Any? = null

    /**
     * The screens the assistant can suggest. Each gives [AssistantScreen.ref]
     * (the id the model uses), [AssistantScreen.label] and
     * [AssistantScreen.route]. Default: none.
     */
    val screens: List<AssistantScreen> get() = emptyList()

    /** Names of navigation screens this feature offers. Default: none. */
    val navScreens: List<String> get() = emptyList()
}
