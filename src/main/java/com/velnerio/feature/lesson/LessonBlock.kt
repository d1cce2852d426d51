/*
 * Serializable time block with an id and start and end values; reason may be left out when
 * decoding.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
public data class LessonBlock(
  val id: String,
  val startAt: Long,
  val endAt: Long,
  val reason: String? = null,
)
