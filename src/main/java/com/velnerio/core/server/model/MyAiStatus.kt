/*
 * Serializable AI availability status with an optional reason, today's and this month's KRW
 * totals, and optional daily and monthly limits.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as unavailable, zero totals and no limits.
 */
@Serializable
data class MyAiStatus(
    val available: Boolean = false,
    val reason: String? = null,
    @Serializable(LenientLongSerializer::class) val todayKrw: Long = 0,
    @Serializable(LenientLongSerializer::class) val monthKrw: Long = 0,
    @Serializable(LenientLongSerializer::class) val dailyLimitKrw: Long? = null,
    @Serializable(LenientLongSerializer::class) val monthlyLimitKrw: Long? = null,
)
