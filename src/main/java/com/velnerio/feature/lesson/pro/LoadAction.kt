/*
 * No-argument function object that delegates each invocation directly to viewModel.load.
 */
package com.velnerio.feature.lesson.pro

private class LoadAction(private val viewModel: LessonSettingsViewModel) : () -> Unit {
    override fun invoke() { viewModel.load() }
}
