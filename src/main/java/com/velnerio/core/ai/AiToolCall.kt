package com.velnerio.core.ai

import kotlinx.serialization.json.JsonObject

/**
 * 모델이 돌려준 tool 호출 하나.
 */
data class AiToolCall(
    val id: String,
    val name: String,
    val input: JsonObject,
)
