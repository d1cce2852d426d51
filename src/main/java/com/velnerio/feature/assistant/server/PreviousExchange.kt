package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

/** One previous question and the answer that came with it. */
@Serializable
data class PreviousExchange(val q: String, val a: String)
