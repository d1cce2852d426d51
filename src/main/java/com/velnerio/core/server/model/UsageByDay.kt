/*
 * Models one day's usage amount, with defaults so absent JSON keys still deserialize.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * The date is kept as a plain string; its format is never checked.
 */
@Serializable
data class UsageByDay(
    val date: String = "",
    // LenientLongSerializer 로 관대하게 직렬화/역직렬화.
    @Serializable(with = LenientLongSerializer::class)
    val krw: Long = 0L,
)
