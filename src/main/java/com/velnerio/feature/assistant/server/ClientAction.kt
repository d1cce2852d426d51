package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A named call with JSON input, optionally aimed at a target. */
@Serializable
data class ClientAction(
    val callId: String,
    val name: String,
    val input: JsonObject = JsonObject(emptyMap()),
    val target: WireTarget? = null,
)
