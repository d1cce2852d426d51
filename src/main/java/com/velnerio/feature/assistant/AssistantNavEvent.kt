package com.velnerio.feature.assistant

/**
 * A request to open a screen. It carries the raw [route] to navigate to and a [label] naming the
 * screen being opened.
 */
data class AssistantNavEvent(val route: Any, val label: String)
