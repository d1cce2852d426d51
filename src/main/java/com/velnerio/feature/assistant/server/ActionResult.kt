package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

/** Outcome of a single action call, keyed by its call id. */
@Serializable
data class ActionResult(val callId: String, val content: String, val isError: Boolean)
