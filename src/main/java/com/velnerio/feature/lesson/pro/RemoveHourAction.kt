/*
 * Function object that hands each LessonHour it receives, unchanged, to viewModel.removeHours.
 */
package com.velnerio.feature.lesson.pro

import com.velnerio.feature.lesson.LessonHour

private class RemoveHourAction(private val viewModel: LessonSettingsViewModel) : (LessonHour) -> Unit {
    override fun invoke(hour: LessonHour) { viewModel.removeHours(hour) }
}
