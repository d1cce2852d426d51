package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A request to navigate the app to a named screen with optional args. */
@Serializable
data class WireNav(val screen: String, val args: JsonObject = JsonObject(emptyMap()))
