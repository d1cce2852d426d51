package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

/**
 * 服务端确认响应：是否完成、消息文本以及目标卡片列表。
 */
@Serializable
data class ConfirmResponse(
    val done: Boolean = false,
    val message: String = "",
    val cards: List<WireTarget> = emptyList(),
)
