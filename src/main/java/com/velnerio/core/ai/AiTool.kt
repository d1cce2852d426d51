package com.velnerio.core.ai

import kotlinx.serialization.json.JsonObject

/**
 * 모델이 호출할 수 있는 tool 정의.
 */
data class AiTool(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
)
