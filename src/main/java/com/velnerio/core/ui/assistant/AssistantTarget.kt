package com.velnerio.core.ui.assistant

/**
 * A navigation shortcut offered for a tool result, so a record can be opened.
 * [ref] is the assistant-facing id; [route] is the app-owned navigation key.
 *
 * [screenLabel] is a short label for the destination.
 */
data class AssistantTarget(
    val ref: String,
    val route: Any,
    val screenLabel: String,
    /** The record card to render for this target, or null when there is none. */
    val card: AssistantCard? = null,
)
