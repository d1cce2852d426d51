/*
 * Function object forwarding each accepting Boolean straight to viewModel.setAccepting.
 */
package com.velnerio.feature.lesson.pro

private class AcceptingChangeAction(private val viewModel: LessonSettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(accepting: Boolean) { viewModel.setAccepting(accepting) }
}
