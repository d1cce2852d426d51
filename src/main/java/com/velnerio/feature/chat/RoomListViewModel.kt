package com.velnerio.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads and projects question rooms for the chat entry points.
 *
 * • Default: rooms from [ChatApi.rooms]; [RoomListState.directRoomId] is the caller's own
 *   direct room.
 * • Past questions ([pastOnly]): rooms from [ChatApi.rooms], closed only.
 * • Reviewer mode ([admin]): all rooms from [ChatApi.adminRooms].
 *
 * Total unread across all rooms is reported via [onUnread].
 */
class RoomListViewModel(
    private val api: ChatApi,
    private val myId: String,
    private val admin: Boolean = false,
    private val pastOnly: Boolean = false,
    private val onUnread: (Int) -> Unit = {},
) : ViewModel() {
    private val _state = MutableStateFlow(RoomListState())
    val state: StateFlow<RoomListState> = _state.asStateFlow()

    init { load(first = true) }

    fun retry() = load(first = true)
    fun refresh() = load(first = false)

    private fun load(first: Boolean) {
        viewModelScope.launch {
            _state.update {
                if (first) it.copy(loading = true, failure = null)
                else it.copy(refreshing = true)
            }
            val r = if (admin) api.adminRooms() else api.rooms()
            when (r) {
                is ServerResult.Ok -> {
                    val (open, closed) = ChatLogic.sortRooms(r.value)
                    onUnread(ChatLogic.totalUnread(r.value))
                    _state.update {
                        it.copy(
                            loading = false,
                            failure = null,
                            refreshing = false,
                            open = if (pastOnly) emptyList() else open,
                            closed = closed,
                            // Only the plain (non-admin, non-past) view has a direct room.
                            directRoomId = if (admin || pastOnly) null
                            else ChatLogic.directRoom(r.value, myId),
                        )
                    }
                }
                is ServerResult.Err -> _state.update {
                    if (first && it.isEmpty) it.copy(loading = false, failure = r.error.toFailure(), refreshing = false)
                    else it.copy(loading = false, refreshing = false)
                }
            }
        }
    }

}
