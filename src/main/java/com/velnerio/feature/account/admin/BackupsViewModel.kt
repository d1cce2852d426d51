/*
 * Loads the admin backup list and starts new backups. Results go out through a single StateFlow of
 * BackupsState, and one-shot text messages go out through a buffered channel. A load runs at
 * construction. A successful backup clears the running flag and then reloads the list, so the new
 * entry appears.
 */
package com.velnerio.feature.account.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.get
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BackupsViewModel(private val server: ServerClient) : ViewModel() {
    private val _state = MutableStateFlow(BackupsState())
    val state = _state.asStateFlow()
    /**
     * A buffered channel hands each message to one collector exactly once, and trySend drops a
     * message only when the buffer is full.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    init { load() }

    // 목록이 비어 있을 때만 로딩 화면을 띄우고, 새로고침 중에는 기존 목록을 유지한다.
    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = it.items.isEmpty(), failure = null) }
            when (val result = server.get<BackupItems>("/admin/backups")) {
                // 서버 반환 순서와 관계없이 키 내림차순으로 정렬한다.
                is ServerResult.Ok -> _state.update { it.copy(loading = false, items = result.value.items.sortedByDescending(BackupItem::key)) }
                is ServerResult.Err -> _state.update {
                    // 목록이 비어 있을 때만 실패를 표시하고, 아니면
                    // 기존 목록을 유지한 채 로딩만 끝낸다.
                    if (it.items.isEmpty()) it.copy(loading = false, failure = result.error.failure())
                    else it.copy(loading = false)
                }
            }
        }
    }

    fun backupNow() {
        // A second tap while a backup is running is ignored. running is set synchronously before
        // launching, so the guard takes effect immediately.
        if (_state.value.running) return
        _state.update { it.copy(running = true) }
        viewModelScope.launch {
            // The POST carries a serialized EmptyBody rather than no body.
            val body = serverClientJson.encodeToString(EmptyBody.serializer(), EmptyBody())
            when (val result = server.request("POST", "/admin/backups", body = body) {
                serverClientJson.decodeFromString(BackupDone.serializer(), it)
            }) {
                is ServerResult.Ok -> {
                    _messages.trySend("백업했어요. ${BackupsText.size(result.value.size)}")
                    // The running flag is cleared before load(), and load() keeps the current
                    // items visible while it refetches.
                    _state.update { it.copy(running = false) }
                    load()
                }
                is ServerResult.Err -> {
                    // A failed backup leaves the list untouched and shows the server's error
                    // message as is.
                    _state.update { it.copy(running = false) }
                    _messages.trySend(result.error.message)
                }
            }
        }
    }
}
