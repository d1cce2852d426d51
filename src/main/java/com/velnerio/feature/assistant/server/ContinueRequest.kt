package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

/**
 * 继续某个 turn 的请求：turnId、步骤序号与动作结果列表。
 */
@Serializable
data class ContinueRequest(
    val turnId: String,
    val step: Int,
    val results: List<ActionResult>,
)
