/*
 * Serializable lesson-slot data for one pro; every field has a default, so absent keys decode to
 * defaults such as 30 lesson minutes.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class Slots(
    val proId: String = "",
    val proName: String = "",
    val lessonMinutes: Int = 30,
    val accepting: Boolean = true,
    val days: List<SlotDay> = emptyList(),
)
