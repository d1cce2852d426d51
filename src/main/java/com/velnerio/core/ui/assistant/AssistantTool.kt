package com.velnerio.core.ui.assistant

import kotlinx.serialization.json.JsonObject

/**
 * One capability the assistant can invoke, owned and registered by its feature.
 *
 * [name], [description] and [inputSchema] describe the tool to the model, and
 * [run] executes when the model calls [name]. A feature returns these from
 * [FeatureAssistant.tools].
 */
class AssistantTool(
    /** Stable identifier the model uses to call this tool. */
    val name: String,

    /**
     * What the tool returns and when to use it — read by the model to decide
     * whether and how to call.
     */
    val description: String,

    /**
     * JSON Schema for the tool's input.
     */
    val inputSchema: JsonObject,

    /**
     * The progress text shown while [run] executes.
     */
    val progressLabel: String,

    /** Whether [run] changes any persistent state. */
    val writes: Boolean = false,

    /**
     * Executes the tool with the model-supplied input object and returns the
     * result.
     */
    val run: suspend (params: JsonObject) -> AssistantToolResult,
)
