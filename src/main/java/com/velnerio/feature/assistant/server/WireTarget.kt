package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

/**
 * A target the assistant refers to by [ref], with an optional label, navigation request and
 * inline card.
 */
@Serializable data class WireTarget(val ref: String, val label: String = "", val nav: WireNav? = null, val card: WireCard? = null)
