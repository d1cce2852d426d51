package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/**
 * Lesson note.
 */
@Serializable
data class ProNote(
    val id: String,
    val lessonDate: String = "",
    val bookingId: String? = null,
    val proName: String = "",
    val practiced: String = "",
    val comments: String = "",
    val homework: String = "",
    val privateMemo: String = "",
    val visible: Boolean = true,
    val media: List<MediaRef> = emptyList(),
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val version: Long = 1L,
)
