package com.velnerio.feature.assistant.screen

/** Ein Navigationsziel mit Referenz, Anzeigename und Route. */
data class ScreenDestination(val ref: String, val label: String, val route: Any)
