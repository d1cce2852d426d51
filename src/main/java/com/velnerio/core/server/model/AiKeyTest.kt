package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Result of a key test.
 * [reason] names the failure when [ok] is false.
 */
@Serializable
data class AiKeyTest(
    val ok: Boolean = false,
    @Serializable(with = LenientLongSerializer::class) val ms: Long? = null, // model response time
    @Serializable(with = EpochMillisSerializer::class) val at: Long? = null, // epoch millis
    val reason: String? = null,   // ai_key_missing / ai_key_invalid / ai_no_credit / ...
    val message: String? = null,  // user-facing line
)
