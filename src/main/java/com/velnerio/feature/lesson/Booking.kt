package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/**
 * A lesson booking between a pro and a member.
 *
 * Fields other than [id], [startAt] and [endAt] have defaults so they may be omitted when decoding.
 */
@Serializable
data class Booking(
    val id: String,
    val proId: String = "",
    val proName: String = "",
    val memberId: String = "",
    val memberName: String = "",
    /** UTC epoch ms. */
    val startAt: Long,
    /** UTC epoch ms. */
    val endAt: Long,
    val status: String = "requested",
    val note: String = "",
    val declineReason: String? = null,
    val cancelReason: String? = null,
    val cancelledBy: String? = null,
    val canCancel: Boolean = false,
    val cancelDeadlineAt: Long? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val version: Long = 1L,
) {
    /** Duration in whole minutes, never negative. */
    val minutes: Int get() = (((endAt - startAt) / 60_000)).toInt().coerceAtLeast(0)
}
