/*
 * Holds the member detail screen's state as one immutable value, which starts in loading with no
 * detail, failure or editor.
 */
package com.velnerio.feature.care

import com.velnerio.core.ui.components.FlexFailure

data class MemberDetailState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val detail: MemberDetail? = null,
    val progress: Progress? = null,
    val templates: Templates = Templates(),
    val tab: DetailTab = DetailTab.Notes,
    val hasMoreNotes: Boolean = false,
    val loadingMoreNotes: Boolean = false,
    val editor: NoteEditor? = null,
    val busy: Boolean = false,
    val infoSaving: Boolean = false,
    val released: Boolean = false,
) {
    /**
     * Null until detail is set, so callers need not unwrap detail themselves.
     */
    val member: Member? get() = detail?.member
}
