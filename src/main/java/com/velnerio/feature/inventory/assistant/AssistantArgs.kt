package com.velnerio.feature.inventory.assistant

import com.velnerio.core.common.KoreanFormat
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.LocalDate

/**
 * 도구 인자 추출. 못 읽은 값은 null 이고, 호출부가 기본값으로 내려간다.
 */
internal object AssistantArgs {

    /** 텍스트 인자. 스칼라와 쪼개진 텍스트 배열을 다 readable String 으로. */
    fun string(input: JsonObject, key: String): String? {
        val element = input[key]
        // An explicit JSON null counts the same as a missing key.
        if (element == null || element == JsonNull) return null
        // Array pieces are trimmed, blanks and non-text elements dropped, the rest joined by one
        // space; objects give null.
        return when (element) {
            is JsonPrimitive -> element.content.trim().takeIf { it.isNotEmpty() }
            is JsonArray -> element.mapNotNull { textOf(it) }.joinToString(" ")
                .takeIf { it.isNotEmpty() }
            else -> null
        }
    }

    /** 숫자 인자. LLM이 "5"처럼 문자열로 줘도 받는다. 음수도 그대로 — 양수 강제는 호출부가 건다. */
    fun int(input: JsonObject, key: String): Int? {
        // Objects and arrays are not numbers and give null.
        val primitive = input[key] as? JsonPrimitive ?: return null
        if (primitive is JsonNull) return null
        // Parsed as Double so "5.0" passes; "5.7" truncates to 5, NaN and infinities give null,
        // and 1e12 clamps to Int.MAX_VALUE.
        return primitive.content.trim().toDoubleOrNull()
            ?.takeIf { it.isFinite() }
            ?.coerceIn(Int.MIN_VALUE.toDouble(), Int.MAX_VALUE.toDouble())
            ?.toInt()
    }

    /** 1~[max]로 옥죈 개수 인자. 없거나 못 읽으면 [fallback]. */
    fun limit(input: JsonObject, fallback: Int, max: Int, key: String = "limit"): Int =
        int(input, key)?.coerceIn(1, max) ?: fallback

    /** 날짜 인자. 못 읽으면 사유를 [ignored] 에 넣는다. */
    fun date(input: JsonObject, key: String, ignored: MutableList<String>): LocalDate? {
        // A missing key returns null without touching ignored; only unparseable text is recorded.
        val raw = string(input, key) ?: return null
        return KoreanFormat.parseDate(raw)
            ?: run { ignored += "$key: $raw"; null }
    }

    private fun textOf(element: JsonElement): String? =
        (element as? JsonPrimitive)?.takeUnless { it is JsonNull }
            ?.content?.trim()?.takeIf { it.isNotEmpty() }
}
