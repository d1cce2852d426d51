/*
 * Serializable lesson configuration for one pro, with a default for every field.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/**
 * When decoding, any absent key takes its default here, so an empty object gives lessonMinutes 30
 * and accepting true.
 */
@Serializable
data class LessonSettings(
    val proId: String = "",
    val lessonMinutes: Int = 30,
    val cancelCutoffHours: Int = 24,
    val minLeadMinutes: Int = 60,
    val windowDays: Int = 28,
    val accepting: Boolean = true,
    val hours: List<LessonHour> = emptyList(),
    val version: Long = 0,
)
