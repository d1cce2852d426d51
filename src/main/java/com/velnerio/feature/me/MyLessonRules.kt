/*
 * Serializable lesson settings, where each default (30, 24, true) fills any field missing from
 * decoded data.
 */
package com.velnerio.feature.me

import kotlinx.serialization.Serializable

@Serializable
data class MyLessonRules(
    val lessonMinutes: Int = 30,
    val cancelCutoffHours: Int = 24,
    val accepting: Boolean = true,
)
