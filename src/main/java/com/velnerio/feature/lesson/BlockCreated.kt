/*
 * Serializable result pairing a LessonBlock with Booking conflicts; missing conflicts decode as an
 * empty list.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class BlockCreated(
    val block: LessonBlock,
    val conflicts: List<Booking> = emptyList(),
)
