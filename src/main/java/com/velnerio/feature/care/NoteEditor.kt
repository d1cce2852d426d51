package com.velnerio.feature.care

/**
 * The note editor's working state. [noteId] identifies an existing note; [draftId] identifies
 * a note that has not been saved yet.
 */
data class NoteEditor(
    val noteId: String? = null,
    val draftId: String = "",
    val version: Long? = null,
    val lessonDate: String,
    val practiced: String = "",
    val comments: String = "",
    val homework: String = "",
    val privateMemo: String = "",
    val visible: Boolean = true,
    val media: List<DraftMedia> = emptyList(),
    val saving: Boolean = false,
    val error: String? = null,
    /** Fingerprint of the saved state; `null` means an empty editor for [lessonDate]. */
    val baseline: String? = null,
    val askingDiscard: Boolean = false,
) {
    /**
     * True while at least one attached item is still in the Uploading state, and false for an
     * editor with no media. Upload progress never makes the editor dirty, because the fingerprint
     * records only each item's localId.
     */
    val uploading: Boolean get() = media.any { it.state == DraftMediaState.Uploading }

    /** Every writable field folded into one string so any change flips [dirty]. */
    val fingerprint: String
        get() = listOf(
            lessonDate,
            practiced,
            comments,
            homework,
            privateMemo,
            visible.toString(),
            media.joinToString(",") { it.localId },
        ).joinToString("\u0001")

    /**
     * Whether there are unsaved changes. Without a [baseline], the state is compared with
     * an empty editor for the same [lessonDate].
     */
    val dirty: Boolean
        get() = fingerprint != (baseline ?: NoteEditor(lessonDate = lessonDate).fingerprint)
}
