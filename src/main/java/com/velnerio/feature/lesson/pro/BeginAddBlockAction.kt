/*
 * No-argument function object whose every call just runs viewModel.beginAddBlock.
 */
package com.velnerio.feature.lesson.pro

private class BeginAddBlockAction(private val viewModel: LessonSettingsViewModel) : () -> Unit {
    override fun invoke() { viewModel.beginAddBlock() }
}
