/*
 * Holds one question for the assistant server, with optional earlier exchanges and screen details.
 */
package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

/**
 * Decoding needs turnId, question, mode and client; previous and screen may be absent.
 */
@Serializable
data class AskRequest(
    val turnId: String,
    val question: String,
    val mode: String,
    val previous: List<PreviousExchange>? = null,
    val screen: ScreenInfo? = null,
    val client: ClientInfo,
)
