package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * 관리자 AI 설정.
 * - [krwPerUsd] — [LenientLongSerializer] 로 직렬화.
 */
@Serializable
data class AdminAiSettings(
    val key: AiKeyInfo = AiKeyInfo(),
    val limits: AiLimits = AiLimits(),
    @Serializable(with = LenientLongSerializer::class)
    val krwPerUsd: Long? = null,
    val keyTest: AiKeyTest? = null,
)
