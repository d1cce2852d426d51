/*
 * Reads optional string, integer, limit and date arguments from a JSON object, turning absent,
 * null, blank or unparseable values into null or a fallback.
 */
package com.velnerio.feature.contract.assistant

import com.velnerio.core.common.KoreanFormat
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object AssistantArgs {
    /**
     * Arrays join their non-blank primitive items with spaces, so [" a ", null, "b"] gives "a b";
     * objects give null.
     */
    fun string(input: JsonObject, key: String): String? = when (val value = input[key]) {
        null, JsonNull -> null
        is JsonPrimitive -> value.content.trim().takeIf { it.isNotEmpty() }
        is JsonArray -> value.mapNotNull { it.textOf() }
            .joinToString(" ")
            .takeIf { it.isNotEmpty() }
        else -> null
    }

    /**
     * Parsing through Double turns "3.9" into 3 and clamps 1e12 to Int.MAX_VALUE; NaN and
     * infinities give null.
     */
    fun int(input: JsonObject, key: String): Int? =
        (input[key] as? JsonPrimitive)
            ?.takeUnless { it is JsonNull }
            ?.content
            ?.trim()
            ?.toDoubleOrNull()
            ?.takeIf(Double::isFinite)
            ?.coerceIn(Int.MIN_VALUE.toDouble(), Int.MAX_VALUE.toDouble())
            ?.toInt()

    /**
     * A limit of 0 becomes 1, while a missing one returns fallback unclamped.
     */
    fun limit(input: JsonObject, fallback: Int, max: Int, key: String = "limit"): Int =
        int(input, key)?.coerceIn(1, max) ?: fallback

    /**
     * An unparseable date is logged as "key: raw" in ignored and yields null.
     */
    fun date(input: JsonObject, key: String, ignored: MutableList<String>): LocalDate? =
        string(input, key)?.let { raw ->
            KoreanFormat.parseDate(raw).also { parsed ->
                if (parsed == null) ignored += "$key: $raw"
            }
        }

    private fun JsonElement.textOf(): String? =
        (this as? JsonPrimitive)
            ?.takeUnless { it is JsonNull }
            ?.content
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
}
