/*
 * Holds the role-request screen in a state flow and sends one-time notices through a buffered
 * channel read as a flow. Building the view model starts a list load. request and refreshAccount
 * each set their own busy field before starting a server call, and ignore calls while it is set.
 * Both clear that field when the call ends, and both reload the list afterwards (request only when
 * it fails).
 */
package com.velnerio.feature.account.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.account.common.AccountText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 내 역할 신청 목록을 불러오고, 새 역할 신청과 계정 상태 새로고침, 로그아웃을 처리한다.
 */
class RoleRequestsViewModel(private val auth: AuthRepository) : ViewModel() {

    private val _state = MutableStateFlow(RoleRequestsUiState())
    val state: StateFlow<RoleRequestsUiState> = _state.asStateFlow()

    /**
     * With receiveAsFlow each message goes to a single collector. Messages sent while nobody
     * collects wait in the buffer.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // A success replaces the whole list and clears any earlier error. A failure keeps the
            // old list and stores only the message.
            when (val result = auth.myRoleRequests()) {
                is ServerResult.Ok -> _state.update {
                    it.copy(requests = result.value, loading = false, loadError = null)
                }
                is ServerResult.Err -> _state.update {
                    it.copy(loading = false, loadError = result.error.message)
                }
            }
        }
    }

    fun request(role: String, note: String?) {
        // A second tap while a request is in flight is dropped, whatever role it names.
        if (_state.value.sendingRole != null) return
        _state.update { it.copy(sendingRole = role) }

        viewModelScope.launch {
            when (val result = auth.requestRole(role, note)) {
                is ServerResult.Ok -> {
                    // The returned request is added to the current list, so no reload is needed on
                    // success.
                    _state.update { it.copy(requests = it.requests + result.value, sendingRole = null) }
                    _messages.send("${AccountText.asRole(role)} 신청했어요. 관리자가 승인하면 바로 쓸 수 있어요.")
                }

                is ServerResult.Err -> {
                    _state.update { it.copy(sendingRole = null) }
                    _messages.send(result.error.message)
                    // 거절됐으면 목록을 다시 불러 서버 상태와 맞춘다.
                    load()
                }
            }
        }
    }

    /**
     * 내 계정 상태를 서버에서 새로 받아 오고, 신청 목록도 같이 다시 불러온다.
     * announce 가 true 면 결과(아직 승인 전이거나 오류)를 메시지로 알린다.
     */
    fun refreshAccount(announce: Boolean = true) {
        if (_state.value.refreshing) return
        _state.update { it.copy(refreshing = true) }

        viewModelScope.launch {
            val result = auth.refreshMe()
            // load starts its own coroutine, so refreshing clears before the reloaded list
            // arrives.
            load()
            _state.update { it.copy(refreshing = false) }

            if (!announce) return@launch
            when (result) {
                is ServerResult.Ok -> {
                    // A success only produces a message when the account is still memberOnly.
                    if (result.value.memberOnly) {
                        _messages.send("아직 승인 전이에요. 승인되면 바로 열려요.")
                    }
                }
                is ServerResult.Err -> _messages.send(result.error.message)
            }
        }
    }

    fun logout(afterLogout: (suspend () -> Unit)? = null) {
        viewModelScope.launch {
            auth.logout()
            // The callback runs only after logout returns, within viewModelScope.
            afterLogout?.invoke()
        }
    }
}
