/*
 * Shows the rooms held by a RoomListViewModel and hands the tapped room to onOpenRoom. The list is
 * re-read on every resume and on the server refresh signal, and FlexPageState and FlexRefreshBox
 * wrap it for loading, failure with retry, and pull-to-refresh. With no rooms it shows a message
 * that differs for the admin view. Otherwise it draws two group cards: open rooms first with no
 * header, then closed rooms under "지난 대화".
 */
package com.velnerio.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.ui.components.CountBadge
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPageState
import com.velnerio.core.ui.components.FlexRefreshBox
import com.velnerio.core.ui.components.FlexTabPage
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.navigation.OnServerRefresh
import com.velnerio.core.ui.theme.FlexV3

/**
 * 대화방 목록. 진행 중인 방 위에, 닫힌 방은 "지난 대화"로 아래에 둔다.
 * 관리자 보기([isAdminView])에서는 프로와 회원 이름을 함께 보인다.
 */
@Composable
fun RoomListScreen(
    state: RoomListViewModel,
    myId: String,
    title: String,
    onOpenRoom: (Room) -> Unit,
    onBack: (() -> Unit)? = null,
    isAdminView: Boolean = false,
) {
    // Collected with the lifecycle, so the screen stops reading state while it is not at least
    // started.
    val ui by state.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Runs on every resume, not only the first, so coming back from an opened room re-reads the
    // list and its unread counts.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { state.refresh() }
    OnServerRefresh { state.refresh() }

    FlexTabPage(title = title, snackbarHostState = snackbar, onBack = onBack) { pad ->
        FlexPageState(
            loading = ui.loading,
            failure = ui.failure,
            onRetry = state::retry,
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = FlexV3.screenGutter),
        ) {
            FlexRefreshBox(refreshing = ui.refreshing, onRefresh = state::refresh, modifier = Modifier.fillMaxSize()) {
                // When isEmpty is false, one of the two groups can still be empty; RoomGroup
                // handles that case by drawing nothing.
                if (ui.isEmpty) {
                    EmptyState(
                        title = "아직 대화가 없어요",
                        message = if (isAdminView) "열린 대화방이 없어요." else "담당 프로님이 정해지면 대화할 수 있어요.",
                        icon3d = FlexImages.flatMessage,
                    )
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize().contentMaxWidth(720.dp).verticalScroll(rememberScrollState())
                            .padding(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
                    ) {
                        // Open rooms are drawn above closed ones. The null title gives the first
                        // card no header.
                        RoomGroup(null, ui.open, myId, isAdminView, onOpenRoom)
                        RoomGroup("지난 대화", ui.closed, myId, isAdminView, onOpenRoom)
                    }
                }
            }
        }
    }
}

@Composable
private fun RoomGroup(title: String?, rooms: List<Room>, myId: String, adminView: Boolean, onOpenRoom: (Room) -> Unit) {
    // An empty group draws no card at all, so a list with only closed rooms starts directly with
    // the "지난 대화" card.
    if (rooms.isEmpty()) return
    FlexGroupCard(title = title, contentPadding = PaddingValues(vertical = 4.dp)) {
        // In the admin view a row shows "pro · member", because the viewer is neither party. Other
        // viewers see the counterpart that ChatLogic.otherName picks using myId. The unread badge
        // appears only for counts above zero and never in the admin view.
        rooms.forEach { room ->
            FlexMenuRow(
                title = if (adminView) "${room.pro.name} · ${room.member.name}" else ChatLogic.otherName(room, myId),
                onClick = { onOpenRoom(room) },
                subtitle = ChatLogic.preview(room),
                trailing = if (room.unread > 0 && !adminView) ({ CountBadge(room.unread) }) else null,
                showChevron = true,
            )
        }
    }
}
