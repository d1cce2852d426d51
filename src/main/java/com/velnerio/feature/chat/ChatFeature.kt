package com.velnerio.feature.chat

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerClient
import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.core.ui.media.AndroidMediaPreparer
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.FlexTabRoot
import com.velnerio.core.ui.navigation.OnServerRefresh
import com.velnerio.core.ui.navigation.RoleFeature
import com.velnerio.core.ui.navigation.ScreensOnlyAssistant

/** 채팅 기능 — nav-compose type-safe 목적지 등록.
 *   - 탭: 진행 중 대화(directRoomId)가 있으면 채팅방 바로 오픈 + "지난 대화" 진입, 없으면 방 목록.
 *   - 채팅방 = `AppRoutes.ChatRoom(roomId)` push.
 *   - 전체화면 이미지: `AppRoutes.MediaViewer` route (인자 `mediaId`·`kind`).
 *   - 지난 대화 목록 → `ChatPastRoute`, 관리자 대화 보기 → `ChatAdminRoute`/`ChatAdminRoomRoute`. */
class ChatFeature(
    context: Context,
    private val server: ServerClient,
    private val media: MediaClient,
) : RoleFeature {
    override val id = "chat"

    /**
     * One ChatApi is shared by every view model created in this feature.
     */
    private val api = ChatApi(server)

    /** 단일 Android preparer — 모든 채팅방이 공유하고 로그아웃 시 한 번에 정리한다. */
    private val preparer = AndroidMediaPreparer(context)

    /** 로그인 사용자 id (미로그인이면 빈 문자열). */
    private val myId: String get() = server.user.value?.id.orEmpty()

    /**
     * Only the "chat" tab key maps to a root here; any other key returns null.
     */
    override fun tabRoot(tabKey: String): Any? =
        if (tabKey == "chat") ChatTabRoute else null

    /**
     * Only the member and pro modes get an assistant; every other mode returns null.
     */
    override fun assistant(mode: String): FeatureAssistant? =
        if (mode == "member" || mode == "pro") ScreensOnlyAssistant(
            listOf(AssistantScreen(
                "screen-chat", "대화", ChatTabRoute)),
        ) else null

    /**
     * The preparer is shared by every room, so one call here clears media prepared for all of
     * them.
     */
    override fun onSignedOut() { preparer.clearAll() }

    override fun registerGraph(builder: NavGraphBuilder, navController: NavHostController) {
        // 채팅방/미디어 진입 람다를 한 번만 만들어 각 목적지에서 공유.
        val openRoom: (String) -> Unit = { id -> navController.navigate(AppRoutes.ChatRoom(id)) { launchSingleTop = true } }
        val openMedia: (String, String) -> Unit =
            { id, kind -> navController.navigate(AppRoutes.MediaViewer(id, kind)) { launchSingleTop = true } }

        // 탭 루트: 진행 중 대화가 있으면 채팅방을 바로 열고, 없으면 방 목록.
        builder.composable<ChatTabRoute> {
            FlexTabRoot("chat") {
                // No key, so this is the default RoomListViewModel of the tab entry; myId is read
                // only when the factory first runs.
                val rooms = viewModel<RoomListViewModel> { RoomListViewModel(api, myId) }
                val roomsState by rooms.state.collectAsStateWithLifecycle()
                val directRoomId = roomsState.directRoomId
                // roomsState.directRoomId is re-read on every state change, so when a refresh clears it,
                // this branch swaps in place from the open room to the room list.
                if (directRoomId != null) {
                    // 화면 복귀·서버 갱신 시 방 목록 재조회.
                    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { rooms.refresh() }
                    OnServerRefresh { rooms.refresh() }

                    // The key carries the room id so that, if directRoomId changes while this tab
                    // entry stays alive, a fresh ChatRoomViewModel is made for the new room
                    // instead of the old room's instance being reused under the default class-name
                    // key.
                    val chatVm = viewModel<ChatRoomViewModel>(key = "room-$directRoomId") {
                        ChatRoomViewModel(api = api, media = media, roomId = directRoomId, preparer = preparer)
                    }
                    val pastRooms = ChatLogic.pastRoomsAction(roomsState.closed)
                    ChatRoomScreen(
                        viewModel = chatVm,
                        myId = myId,
                        onBack = null,
                        onOpenMedia = openMedia,
                        embedded = true,
                        bottomBar = chatTabBarSlot,
                        // 지난 대화가 1개면 그 방으로, 여러 개면 지난 대화 목록으로. 없으면 버튼 숨김.
                        onOpenPast = if (pastRooms != null) ({
                            when (pastRooms) {
                                is ChatLogic.PastRooms.One -> openRoom(pastRooms.roomId)
                                ChatLogic.PastRooms.Many -> navController.navigate(ChatPastRoute) { launchSingleTop = true }
                            }
                        }) else null,
                    )
                } else {
                    RoomListScreen(
                        state = rooms,
                        myId = myId,
                        title = "대화",
                        onOpenRoom = { room -> openRoom(room.id) },
                    )
                }
            }
        }

        // 채팅방 = push(인자 roomId).
        builder.composable<AppRoutes.ChatRoom> { entry ->
            val args = entry.toRoute<AppRoutes.ChatRoom>()
            // One view model per roomId within this back stack entry.
            val chatVm = viewModel<ChatRoomViewModel>(key = "room-${args.roomId}") {
                ChatRoomViewModel(api = api, media = media, roomId = args.roomId, preparer = preparer)
            }
            ChatRoomScreen(
                viewModel = chatVm,
                myId = myId,
                onBack = dropUnlessResumed { navController.popBackStack() },
                onOpenMedia = openMedia,
            )
        }

        // 전체화면 이미지 = push(route 인자 mediaId/kind).
        builder.composable<AppRoutes.MediaViewer> { entry ->
            val args = entry.toRoute<AppRoutes.MediaViewer>()
            MediaViewerScreen(
                mediaId = args.mediaId,
                kind = args.kind,
                media = media,
                server = server,
                onBack = dropUnlessResumed { navController.popBackStack() },
            )
        }

        // 지난 대화 목록.
        builder.composable<ChatPastRoute> {
            val rooms = viewModel<RoomListViewModel>(key = "past-rooms") {
                RoomListViewModel(api, myId, pastOnly = true)
            }
            RoomListScreen(
                state = rooms,
                myId = myId,
                title = "지난 대화",
                onOpenRoom = { room -> openRoom(room.id) },
                onBack = dropUnlessResumed { navController.popBackStack() },
            )
        }

        // 관리자 대화 보기 = 방 목록.
        builder.composable<ChatAdminRoute> {
            val rooms = viewModel<RoomListViewModel>(key = "admin-rooms") {
                RoomListViewModel(api, myId, true)
            }
            RoomListScreen(
                state = rooms,
                myId = myId,
                title = "대화 보기",
                onOpenRoom = { room -> navController.navigate(ChatAdminRoomRoute(room.id)) { launchSingleTop = true } },
                onBack = dropUnlessResumed { navController.popBackStack() },
                isAdminView = true,
            )
        }

        // 관리자 대화 보기 방 = ChatAdminRoomRoute push. admin=true 로 연다.
        builder.composable<ChatAdminRoomRoute> { entry ->
            val args = entry.toRoute<ChatAdminRoomRoute>()
            // The "admin-room-" prefix keeps admin view models apart from the "room-" keys used
            // for ordinary rooms.
            val chatVm = viewModel<ChatRoomViewModel>(key = "admin-room-${args.roomId}") {
                ChatRoomViewModel(api = api, media = media, roomId = args.roomId, readOnly = true)
            }
            ChatRoomScreen(
                viewModel = chatVm,
                myId = myId,
                onBack = dropUnlessResumed { navController.popBackStack() },
                onOpenMedia = openMedia,
                adminView = true,
            )
        }
    }
}
