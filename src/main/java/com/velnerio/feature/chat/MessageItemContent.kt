/*
 * Renders one chat row in a lazy list. It takes the line at the given index and shows a day
 * divider worked out from that line and its older neighbour at the current time. It then draws a
 * bubble with an optional read mark and a long-press handler. In admin view no read mark is
 * passed, and the long-press handler returns before calling back.
 */
package com.velnerio.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

internal class MessageItemContent(
    private val items: List<ChatLine>,
    private val reversed: List<ChatLine>,
    private val now: Long,
    private val state: ChatRoomState,
    private val viewModel: ChatRoomViewModel,
    private val onOpenMedia: (messageId: String, kind: String) -> Unit,
    private val adminView: Boolean,
    private val onLongPress: (String) -> Unit,
    private val myId: String,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val line = items[index]
        // The next line in the reversed list, i.e. the older neighbour.
        val olderNeighbour = reversed.getOrNull(index + 1)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ChatLogic.dayDivider(olderNeighbour, line, now)?.let { DayDivider(it) }
            // Admin view turns any computed read mark into null.
            val noticeLabel = ChatLogic.readMark(state.lines, line, state.room).takeIf { !adminView }
            // Keyed on all three inputs, so recompositions with the same values reuse one handler
            // instance.
            val longPressAction = remember(line, adminView, onLongPress) {
                LongPressAction(line, adminView, onLongPress)
            }
            Bubble(
                line = line,
                readMark = noticeLabel,
                viewModel = viewModel,
                onOpenMedia = onOpenMedia,
                onLongPress = longPressAction,
                myId = myId,
                adminView = adminView,
                room = state.room,
            )
        }
    }
}
