package com.velnerio.feature.chat

import com.velnerio.core.ui.components.FlexFailure

/**
 * Starts with loading true, so the first render is a loading state. canSend stays false until a
 * room is present.
 */
data class ChatRoomState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val room: Room? = null,
    val lines: List<ChatLine> = emptyList(),
    val hasOlder: Boolean = false,
    val loadingOlder: Boolean = false,
) {
    /** 방이 있고 전송이 허용되며 닫히지 않은 경우에만 전송 가능. */
    val canSend: Boolean get() = room?.canSend == true && room.closed == false
}
