/*
 * Sends the editor's draft as a create or update call, then either closes the editor and merges
 * the returned note into progress, or keeps the editor open with the error message.
 */
package com.velnerio.feature.care

import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.flow.update

internal suspend fun MemberDetailViewModel.saveNoteBody(editor: NoteEditor, body: NoteDraftBody) {
    val result = if (editor.noteId == null) {
        api.createNote(memberId, body)
    } else {
        // Updates send the body with memberId nulled; only creates name the member.
        api.updateNote(editor.noteId, body.copy(memberId = null))
    }
    when (result) {
        is ServerResult.Ok -> {
            for (media in editor.media) discardUpload(media.localId)
            // A null progress stays null; otherwise the returned note replaces any entry with the
            // same id, so an update never duplicates it.
            _state.update { current ->
                current.copy(
                    noteEditor = null,
                    progress = current.progress?.let { progress ->
                        progress.copy(
                            notes = CareLogic.sortNotes(
                                listOf(result.value) + progress.notes.filter { it.id != result.value.id },
                            ),
                        )
                    },
                )
            }
            _messages.trySend("저장했어요.")
        }
        is ServerResult.Err -> {
            _state.update { it.copy(noteEditor = editor.copy(saving = false, message = result.error.message)) }
            // 버전 충돌이면 최신 상태를 다시 불러온다.
            if (result.error.isVersionConflict) refresh()
        }
    }
}
