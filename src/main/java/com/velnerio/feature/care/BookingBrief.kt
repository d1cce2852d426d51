/*
 * Serializable booking summary; fields missing from decoded input take their defaults.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class BookingBrief(
    val id: String = "",
    val startAt: Long = 0,
    val endAt: Long = 0,
    val status: String = "",
)
