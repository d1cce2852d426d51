/*
 * Serializable wrapper for a booking list; a missing items field decodes as empty.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class BookingsEnvelope(
    val items: List<Booking> = emptyList(),
)
