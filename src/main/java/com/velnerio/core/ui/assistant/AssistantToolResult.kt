package com.velnerio.core.ui.assistant

import kotlinx.serialization.json.JsonObject

/**
 * What a tool run yields: the [data] the model reads, the navigation
 * [targets] its records resolve to, and an optional [undo] for a change the
 * owner can revert. Empty [targets] = nothing specific to jump to; null
 * [undo] = nothing to revert.
 */
data class AssistantToolResult(
    val data: JsonObject,
    val targets: List<AssistantTarget> = emptyList(),
    val undo: AssistantUndo? = null,
)
