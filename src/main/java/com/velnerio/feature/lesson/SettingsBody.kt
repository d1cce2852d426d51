package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/** Request body carrying the lesson settings and their `version`. */
@Serializable
data class SettingsBody(
    val version: Long,
    val lessonMinutes: Int,
    val cancelCutoffHours: Int,
    val minLeadMinutes: Int,
    val windowDays: Int,
    val accepting: Boolean,
    val hours: List<LessonHour>,
)
