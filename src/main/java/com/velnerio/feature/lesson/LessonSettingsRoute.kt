/*
 * Serializable value carrying an optional proId and proName, both null by default.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class LessonSettingsRoute(val proId: String? = null, val proName: String? = null)
