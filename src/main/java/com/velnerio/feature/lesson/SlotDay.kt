/*
 * Groups slots under a date string; slots default to empty when omitted.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class SlotDay(
    val date: String,
    val slots: List<Slot> = emptyList(),
)
