package com.velnerio.feature.lesson.pro

import com.velnerio.core.ui.components.FlexFailure
import com.velnerio.feature.lesson.LessonBlock
import com.velnerio.feature.lesson.LessonSettings

/**
 * The defaults describe the first frame: loading is true before any fetch, and both failure fields
 * stay null until one fails.
 */
data class LessonSettingsState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val saved: LessonSettings = LessonSettings(),
    val draft: LessonSettings = LessonSettings(),
    val saving: Boolean = false,
    val hoursError: String? = null,
    val blocks: List<LessonBlock> = emptyList(),
    val blocksFailure: FlexFailure? = null,
    val addingBlock: Boolean = false,
) {
    /** Dirty against the last-saved baseline. `equals`, not identity. */
    val dirty: Boolean get() = draft != saved

    /** The draft has at least one set of hours. */
    val hasHours: Boolean get() = draft.hours.isNotEmpty()
}
