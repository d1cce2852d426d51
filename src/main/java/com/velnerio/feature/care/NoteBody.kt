/*
 * Holds a lesson note in serializable form, built by NoteDraftBody.toWire from a draft whose text
 * fields are trimmed.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class NoteBody(
    val id: String? = null,
    val version: Long? = null,
    val lessonDate: String,
    val practiced: String,
    val comments: String,
    val homework: String,
    val privateMemo: String,
    val visible: Boolean,
    val mediaIds: List<String>,
)
