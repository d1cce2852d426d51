/*
 * A text callback that passes each note string to the view model's setNote.
 */
package com.velnerio.feature.lesson.member

class SetNoteAction(
    private val viewModel: BookingTabViewModel,
) : (String) -> Unit {
    override fun invoke(note: String) {
        viewModel.setNote(note)
    }
}
