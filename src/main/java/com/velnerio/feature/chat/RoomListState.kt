package com.velnerio.feature.chat

import com.velnerio.core.ui.components.FlexFailure

/** Immutable screen state for the room list. */
data class RoomListState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val refreshing: Boolean = false,
    val open: List<Room> = emptyList(),
    val closed: List<Room> = emptyList(),
    /** The caller's own direct room id, or null if none. */
    val directRoomId: String? = null,
) {
    val isEmpty: Boolean get() = open.isEmpty() && closed.isEmpty()
}
