/*
 * Draft copy of NoteBody's fields, converted by toWire into the serializable body.
 */
package com.velnerio.feature.care

data class NoteDraftBody(
    val id: String? = null,
    val version: Long? = null,
    val lessonDate: String,
    val practiced: String,
    val comments: String,
    val homework: String,
    val privateMemo: String,
    val visible: Boolean,
    val mediaIds: List<String>,
) {
    /**
     * Only the four free-text fields are trimmed; lessonDate and mediaIds pass through unchanged.
     */
    internal fun toWire(): NoteBody = NoteBody(id, version, lessonDate, practiced.trim(), comments.trim(), homework.trim(), privateMemo.trim(), visible, mediaIds)
}
