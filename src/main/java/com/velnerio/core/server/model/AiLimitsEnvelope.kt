package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** `{ "limits": { "roles": {}, "users": {} } }` 형태의 엔벨로프. */
@Serializable
data class AiLimitsEnvelope(
    val limits: AiLimits = AiLimits(),
)
