/*
 * A no-argument callback that forwards each call to the view model's saveNote.
 */
package com.velnerio.feature.care

internal class SaveNoteAction(private val viewModel: MemberDetailViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveNote()
}
