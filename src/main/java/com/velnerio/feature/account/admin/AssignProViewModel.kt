/*
 * Resolves one member from the given phone or name, loads the pro list alongside, and saves pro
 * reassignments for that member. The load runs on creation and feeds the member and pros into
 * state. Assign works only after a member has been found and while no save is in flight. Results
 * and errors go out as one-shot text messages.
 */
package com.velnerio.feature.account.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 회원 1명의 담당 프로를 교체하는 바텀시트의 상태 로직(비우기는 null). 저장은 회원의 version 을 함께 보내는 PUT 이며,
 * 버전 충돌이면 다시 불러온다. 프로 목록은 이름순으로 정렬한다.
 */
class AssignProViewModel(
    private val server: ServerClient,
    private val phone: String?,
    private val name: String,
) : ViewModel() {

    private val _state = MutableStateFlow(AssignProState())
    val state: StateFlow<AssignProState> = _state.asStateFlow()

    /**
     * The buffered channel holds messages until the screen collects them, and trySend never
     * suspends the save coroutine.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, failure = null) }
            // For example, "010-1234-5678" becomes "01012345678". If the phone is null or has no
            // digits, the query falls back to the name.
            val digits = phone?.filter(Char::isDigit) ?: ""
            val query = digits.ifBlank { name }
            // The two requests run one after the other.
            val membersResult = server.request("GET", "/members", mapOf("q" to query, "limit" to "20")) {
                serverClientJson.decodeFromString(MemberItems.serializer(), it)
            }
            val prosResult = server.request("GET", "/pros", emptyMap()) {
                serverClientJson.decodeFromString(ProItems.serializer(), it)
            }
            when (val result = membersResult) {
                is ServerResult.Ok -> {
                    // 전화번호와 이름이 모두 일치하는 회원을 우선하고, 없으면 전화번호만 일치하는 회원을 고른다.
                    val member = result.value.items
                        .firstOrNull { digits.isNotEmpty() && it.phone == digits && it.name == name }
                        ?: result.value.items.firstOrNull { digits.isNotEmpty() && it.phone == digits }
                    // A failed pro request does not fail the load; it just leaves the list empty.
                    // If digits is empty, no member is picked even when results exist.
                    val pros = (prosResult as? ServerResult.Ok)?.value?.items.orEmpty().sortedBy { it.name }
                    _state.update { it.copy(loading = false, member = member, pros = pros) }
                }
                is ServerResult.Err -> _state.update { it.copy(loading = false, failure = result.error.failure()) }
            }
        }
    }

    /** [proId]에 null 을 넘기면 비우기다. */
    fun assign(proId: String?) {
        // Saving is set synchronously before launching, so a quick second tap is ignored.
        val member = _state.value.member ?: return
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            when (val result = server.request("PUT", "/members/${member.id}/pro", body = serverClientJson.encodeToString(ProBody.serializer(), ProBody(member.version, proId))) {
                serverClientJson.decodeFromString(MemberAnswer.serializer(), it).member
            }) {
                is ServerResult.Ok -> {
                    // The returned member carries the new version that the next save will send.
                    _state.update { it.copy(member = result.value, saving = false) }
                    _messages.trySend(if (proId == null) "담당 프로를 비웠어요." else "담당 프로를 바꿨어요. 대화방도 바뀌어요.")
                }
                is ServerResult.Err -> {
                    _state.update { it.copy(saving = false) }
                    _messages.trySend(result.error.message)
                    // Reloading fetches the current version; saving has already been cleared so
                    // the user can retry.
                    if (result.error.isVersionConflict) load()
                }
            }
        }
    }
}
