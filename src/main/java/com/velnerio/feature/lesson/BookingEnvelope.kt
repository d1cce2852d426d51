/*
 * Wraps one Booking so its serialized form sits under a "booking" key.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class BookingEnvelope(val booking: Booking)
