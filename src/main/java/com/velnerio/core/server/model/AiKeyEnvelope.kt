package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** [AiKeyInfo] 를 감싸는 응답. */
@Serializable
data class AiKeyEnvelope(val key: AiKeyInfo = AiKeyInfo())
