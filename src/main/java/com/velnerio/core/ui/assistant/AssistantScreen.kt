package com.velnerio.core.ui.assistant

/**
 * A screen the assistant can suggest navigating to (see
 * [FeatureAssistant.screens]). [ref] is the id the model uses for it, [label]
 * is the text shown for it, and [route] is where it navigates.
 */
data class AssistantScreen(
    val ref: String,
    val label: String,
    val route: Any,
)
