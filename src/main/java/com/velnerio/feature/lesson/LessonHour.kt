/*
 * Serializable weekday entry with start and end minute numbers, with no range checks here.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
public data class LessonHour(
  val weekday: Int,
  val startMin: Int,
  val endMin: Int,
)
