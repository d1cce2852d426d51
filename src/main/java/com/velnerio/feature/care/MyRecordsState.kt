package com.velnerio.feature.care

import com.velnerio.core.ui.components.FlexFailure

/**
 * Starts in the loading state with empty progress and templates. isEmpty reads only progress, so
 * templates and paging flags never affect it.
 */
data class MyRecordsState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val refreshing: Boolean = false,
    val progress: ProgressForMember = ProgressForMember(),
    val templates: Templates = Templates(),
    /** No care profile is available. */
    val noProfile: Boolean = false,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
) {
    // Empty when there are no notes or measurements, every skill is "none" and no level is set.
    val isEmpty: Boolean
        get() = progress.notes.isEmpty() &&
            progress.measurements.isEmpty() &&
            progress.skills.all { it.status == "none" } &&
            progress.level == null
}
