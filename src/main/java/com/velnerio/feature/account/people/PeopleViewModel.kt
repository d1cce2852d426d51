/*
 * Keeps the people-console screen state in a StateFlow and sends one-off result texts through a
 * buffered channel. load fetches users and pending role requests at the same time and merges
 * whichever succeeded into the state. approve and reject let only one decision run at a time by
 * checking deciding. Each one calls the repository, clears deciding, posts a message and then
 * reloads.
 */
package com.velnerio.feature.account.people

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.feature.account.common.AccountText
import com.velnerio.feature.account.common.PermissionTable
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 구성원·권한 콘솔 ViewModel.
 *
 * - [load]: 구성원과 역할 신청을 병렬 조회, 어느 하나가 실패해도 다른 쪽은 유지
 * - [approvalInitial] + [approve]: 결정값은 [PermissionTable.approvalInitial]/
 *   [PermissionTable.approvalOverrides]에서 계산
 * - [reject]
 */
class PeopleViewModel(private val admin: AdminRepository) : ViewModel() {

    private val _state = MutableStateFlow(PeopleUiState())
    val state: StateFlow<PeopleUiState> = _state.asStateFlow()

    /** 일회성 결과 메시지(승인/거절 결과, 서버 에러). */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each message to only one collector, and the buffer lets send return
     * without waiting until the buffer fills.
     */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /** 구성원 + 역할 신청을 병렬로 받는다. */
    fun load() {
        viewModelScope.launch {
            val usersDeferred = async { admin.users() }
            val requestsDeferred = async { admin.pendingRoleRequests() }
            // Both requests start before either await, so they run concurrently; awaiting users
            // first does not delay the requests call.
            val usersResult = usersDeferred.await()
            val requestsResult = requestsDeferred.await()
            // A successful list is re-sorted: active users (isSuspended false) come before
            // suspended ones, then by name, and requests go oldest first. A failed list keeps its
            // previous value. The users error wins over the requests error, and when both succeed
            // the error becomes null.
            _state.update { current ->
                current.copy(
                    users = (usersResult as? ServerResult.Ok)?.value
                        ?.sortedWith(compareBy({ it.isSuspended }, { it.name }))
                        ?: current.users,
                    requests = (requestsResult as? ServerResult.Ok)?.value
                        ?.sortedBy { it.createdAt }
                        ?: current.requests,
                    false,
                    error = (usersResult as? ServerResult.Err)?.error?.message
                        ?: (requestsResult as? ServerResult.Err)?.error?.message,
                )
            }
        }
    }

    /** 승인할 때의 초기 권한 체크 집합. */
    fun approvalInitial(request: RoleRequest): Set<String> {
        val user = _state.value.userOf(request)
        // Roles fall back from the loaded user, to the user carried on the request, to
        // listOf("member"). Existing overrides come only from the loaded user.
        return PermissionTable.approvalInitial(
            role = request.role,
            existingRoles = user?.roles ?: request.user?.roles ?: listOf("member"),
            existing = user?.permOverrides ?: emptyMap(),
        )
    }

    /**
     * 선택한 권한으로 승인한다. 한 번에 하나만 처리한다. 성공이든 실패든 응답 후
     * 목록을 다시 불러온다.
     */
    fun approve(request: RoleRequest, chosen: Set<String>) {
        // While any approve or reject is pending, this call returns silently.
        if (_state.value.deciding != null) return
        // The overrides are based on the same initial set that approvalInitial gives the dialog.
        val overrides = PermissionTable.approvalOverrides(
            role = request.role,
            chosen = chosen,
            initial = approvalInitial(request),
        )
        _state.update { it.copy(deciding = request.id) }
        viewModelScope.launch {
            val result = admin.approve(request.id, overrides)
            // deciding is cleared before the message is sent, on success and failure alike.
            _state.update { it.copy(deciding = null) }
            when (result) {
                is ServerResult.Err -> _messages.send(result.error.message)
                is ServerResult.Ok -> {
                    val name = request.user?.name ?: ""
                    // A null or blank name becomes "신청한 분".
                    val who = if (name.isBlank()) "신청한 분" else name
                    _messages.send("${who} 님을 ${AccountText.asRole(request.role)} 승인했어요.")
                }
            }
            // load starts its own coroutine, so the list refreshes after every outcome.
            load()
        }
    }

    /** 역할 신청을 거절한다. */
    fun reject(request: RoleRequest) {
        // This uses the same single-decision guard as approve.
        if (_state.value.deciding != null) return
        _state.update { it.copy(deciding = request.id) }
        viewModelScope.launch {
            val result = admin.reject(request.id)
            _state.update { it.copy(deciding = null) }
            when (result) {
                is ServerResult.Err -> _messages.send(result.error.message)
                is ServerResult.Ok -> _messages.send("신청을 거절했어요.")
            }
            load()
        }
    }
}
