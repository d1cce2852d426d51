/*
 * Models a serializable booking whose every field has a default, so decoding tolerates missing
 * keys.
 */
package com.velnerio.feature.me

import kotlinx.serialization.Serializable

/**
 * Times are in milliseconds: a 5,400,000 gap between startAt and endAt gives 90 minutes.
 */
@Serializable
data class HomeBooking(
    val id: String = "",
    val proName: String = "",
    val startAt: Long = 0L,
    val endAt: Long = 0L,
    val status: String = "requested",
) {
    /** Booking length in whole minutes, never negative. */
    val minutes: Int
        get() = ((endAt - startAt) / 60_000L).toInt().coerceAtLeast(0)
}
