package com.velnerio.core.ai

import kotlinx.serialization.json.JsonObject

/**
 * One call's outcome: the structured answer, who produced it, and timing.
 */
data class ExtractionResult(
    /** The structured result. */
    val json: JsonObject,
    /** Which provider actually answered. */
    val provider: AiProvider,
    /** The model name that answered. */
    val model: String,
    val elapsedMillis: Long,
)
