package com.velnerio.core.ai

import java.io.File

import kotlinx.serialization.json.JsonObject

/** Everything the client needs to perform one extraction call. */
data class ExtractionRequest(
    /** Rendered page image. */
    val imageFile: File,
    /** The extraction task: what to find, rules, and how to use the OCR hint lines. */
    val instructions: String,
    /** What this extraction is for, e.g. "form identification" / "field filling". */
    val task: String,
    /** Short snake_case schema name, e.g. "form_info". */
    val schemaName: String,
    /** Strict-subset JSON Schema built with [JsonSchemas]. */
    val jsonSchema: JsonObject,
    /** OCR hint lines from on-device text recognition (may be empty). */
    val ocrLines: List<OcrHintLine> = emptyList(),
    /** Explicit provider for this call; may be null. */
    val provider: AiProvider? = null,
    /** Upper limit for the tokens of the answer. */
    val maxOutputTokens: Int = 16000,
    /** The feature making this call; may be null. */
    val feature: AiFeature? = null,
)
