/*
 * Saves the member's changed fields against the stored version, then applies the reply or reports
 * the error.
 */
package com.velnerio.feature.care

import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.flow.update

private suspend fun MemberDetailViewModel.saveInfo3(
    phone: String, member: Member, name: String, notes: String,
) {
    // An unchanged field is sent as null. For example, name " Ann " trims to "Ann", which equals
    // the stored name and sends null.
    when (val r = api.updateMember(
        memberId, member.version,
        name = name.trim().takeIf { it != member.name },
        phone = CareLogic.digits(phone).takeIf { it != (member.phone.orEmpty()) },
        notes = notes.takeIf { it != member.notes },
    )) {
        is ServerResult.Ok -> {
            _state.update { it.copy(detail = it.detail?.copy(r.value), actionPending = false) }
            _messages.trySend("저장했어요.")
        }
        is ServerResult.Err -> {
            _state.update { it.copy(actionPending = false) }
            _messages.trySend(r.error.message)
            // On a version conflict, the member is reloaded so the next save uses the current
            // version.
            if (r.error.isVersionConflict) refresh()
        }
    }
}
