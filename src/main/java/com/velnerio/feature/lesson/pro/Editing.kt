package com.velnerio.feature.lesson.pro

import com.velnerio.feature.lesson.LessonHour

/** Which lesson setting a picker is currently editing. */
internal sealed interface Editing {
    /**
     * isStart picks whether the start or the end of this hour is being edited.
     */
    data class Hours(val hour: LessonHour, val isStart: Boolean) : Editing
    data class CopyFrom(val weekday: Int) : Editing
    data object Cutoff : Editing
    data object Window : Editing
    data object Lead : Editing
    data object Minutes : Editing
}
