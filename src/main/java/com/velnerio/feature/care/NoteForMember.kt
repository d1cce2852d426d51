package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/**
 * A pro-written note about one lesson, with optional attached media.
 */
@Serializable
data class NoteForMember(
    val id: String,
    val lessonDate: String = "",
    val proName: String = "",
    val practiced: String = "",
    val comments: String = "",
    val homework: String = "",
    val media: List<MediaRef> = emptyList(),
    val createdAt: Long = 0L,
)
