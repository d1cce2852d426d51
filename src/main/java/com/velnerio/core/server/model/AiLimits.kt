package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * 역할별 한도와 사용자별 한도. 사용자별 값은 null일 수 있다.
 */
@Serializable
data class AiLimits(
    val roles: Map<String, AiLimit> = emptyMap(),
    val users: Map<String, AiLimit?> = emptyMap(),
)
