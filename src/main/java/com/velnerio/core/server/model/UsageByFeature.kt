package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults: an empty feature, with zero krw and requests.
 */
@Serializable
data class UsageByFeature(
    val feature: String = "",
    // krw, requests 는 LenientLongSerializer 로 관대하게 직렬화/역직렬화.
    @Serializable(with = LenientLongSerializer::class)
    val krw: Long = 0L,
    @Serializable(with = LenientLongSerializer::class)
    val requests: Long = 0L,
)
