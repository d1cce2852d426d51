/*
 * Recovers a JSON object from model reply text through three increasingly lenient tries: the
 * trimmed text as is, the text with an outer Markdown fence removed, and then the first
 * brace-balanced span. Every try goes through parseObject, so any non-null result is a parsed
 * object. The remaining functions convert between JsonElement trees and plain Kotlin values. They
 * also parse argument text into an object that is never null.
 */
package com.velnerio.core.ai.internal

import com.velnerio.core.common.appJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Recovers a JSON object from a model response that may be wrapped in whitespace or a fenced
 * block.
 */
internal object JsonText {
    fun extractObject(text: String?): JsonObject? {
        if (text.isNullOrBlank()) return null
        val normalized = text.trim().removePrefix("\uFEFF")
        parseObject(normalized)?.let { return it }

        // The same valid object may be wrapped in a single Markdown fence.
        // Removing fence markers is intentionally shape-preserving: malformed content stays
        // a parse failure instead of being stitched together.
        val unfenced = normalized.replace(FENCE, "").trim()
        parseObject(unfenced)?.let { return it }

        // Handles prose around the object, so 'Here: {"a":1} ok' yields {"a":1}.
        val objectOnly = firstBalancedObject(unfenced) ?: return null
        return parseObject(objectOnly)
    }

    private fun parseObject(text: String): JsonObject? {
        // Leading prose or an array root fails here, and parse errors also give null.
        if (!text.startsWith("{")) return null
        return runCatching { (appJson.parseToJsonElement(text) as? JsonObject) }.getOrNull()
    }

    /**
     * Returns the first top-level brace span, or null if none closes. Quotes open strings only
     * inside braces, and braces within strings don't count, so '{"a":"}"}' comes back whole.
     */
    internal fun firstBalancedObject(text: String): String? {
        var start = -1
        var delimiterDepth = 0
        var inString = false
        var escaped = false
        for (index in text.indices) {
            val char = text[index]

            if (inString) {
                when {
                    escaped -> escaped = false
                    char == '\\' -> escaped = true
                    char == '"' -> inString = false
                }
                continue
            }

            when (char) {
                '"' -> {
                    if (delimiterDepth > 0) inString = true
                }
                '{' -> {
                    if (delimiterDepth == 0) start = index
                    delimiterDepth++
                }
                '}' -> {
                    // A stray '}' before any '{' is ignored.
                    if (delimiterDepth > 0) {
                        delimiterDepth--
                        if (delimiterDepth == 0 && start >= 0) return text.substring(start, index + 1)
                    }
                }
            }
        }
        return null
    }

    /**
     * Converts a JSON element recursively into plain Kotlin values.
     */
    fun toPlain(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValues { (_, value) -> toPlain(value) }
        is JsonArray -> element.map(::toPlain)
        is JsonPrimitive -> when {
            // Quoted values stay strings, so "true" stays text, while unquoted 3 becomes a Long
            // and 2.5 a Double.
            element.isString -> element.content
            else ->
                element.booleanOrNull
                    ?: element.longOrNull
                    ?: element.doubleOrNull
                    // Anything else keeps its raw content.
                    ?: element.content
        }
    }

    fun toPlainMap(obj: JsonObject): Map<String, Any?> = obj.mapValues { (_, value) -> toPlain(value) }

    /**
     * Map keys go through toString, and unknown types become their string form.
     */
    fun fromPlain(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Map<*, *> -> JsonObject(buildMap { value.forEach { (key, child) -> put(key.toString(), fromPlain(child)) } })
        is Collection<*> -> JsonArray(value.map(::fromPlain))
        is Array<*> -> JsonArray(value.map(::fromPlain))
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    /**
     * No fence or brace recovery happens here: blank, malformed or non-object text gives an empty
     * object.
     */
    fun argumentsObject(text: String?): JsonObject {
        if (text.isNullOrBlank()) return JsonObject(emptyMap())
        return runCatching { appJson.parseToJsonElement(text) as? JsonObject }
            .getOrNull()
            ?: JsonObject(emptyMap())
    }

    /**
     * Without multiline mode, ^ and $ anchor to the whole text, so only an outer fence with an
     * optional language tag is removed.
     */
    private val FENCE = Regex("^```[a-zA-Z0-9_-]*\\s*\\n?|\\n?\\s*```\\s*$")
}
