/*
 * No-argument function object holding only the view model; each call triggers viewModel.save.
 */
package com.velnerio.feature.lesson.pro

private class SaveAction(private val viewModel: LessonSettingsViewModel) : () -> Unit {
    override fun invoke() { viewModel.save() }
}
