/*
 * Serializable summary of AI usage cost: total in won, plus per-user, per-feature and per-day
 * breakdowns.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from input decode as zero or empty lists.
 */
@Serializable
data class AiUsage(
    /** 총 누적 비용(원). */
    @Serializable(with = LenientLongSerializer::class) val totalKrw: Long = 0L,
    val byUser: List<UsageByUser> = emptyList(),
    val byFeature: List<UsageByFeature> = emptyList(),
    /** 날짜별 누적. */
    val byDay: List<UsageByDay> = emptyList(),
)
