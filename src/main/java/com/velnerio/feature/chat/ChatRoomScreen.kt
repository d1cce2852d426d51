/*
 * Renders one chat room: a top bar, a message list or a skeleton, failure or empty view, and an
 * input bar, all driven by the `ChatRoomViewModel` state flow. Side work runs in effects keyed on
 * the view model. Errors go to a snackbar, polling runs while the screen is resumed, read state is
 * synced on resume, and finished or failed attachments are handled. The text draft and the message
 * chosen for deletion live in saveable screen state. Long-pressing a bubble sets
 * `pendingDeleteId`, which opens the confirm sheet, and confirming calls `delete`. Admin view
 * hides every input and adds a warning banner.
 */
package com.velnerio.feature.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexFailureView
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMediaThumb
import com.velnerio.core.ui.components.FlexSkeletonPage
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.LoadingOverlay
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.showFlexSnackbar
import com.velnerio.core.ui.media.AttachState
import com.velnerio.core.ui.media.rememberMediaPicker
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.time.SeoulTime
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Composes the whole room screen from view-model state plus two saveable values, the draft and the
 * pending delete id; every user action is forwarded to the view model or to the callbacks passed
 * in.
 */
@Composable
fun ChatRoomScreen(
    viewModel: ChatRoomViewModel,
    myId: String,
    onBack: (() -> Unit)?,
    onOpenMedia: (messageId: String, kind: String) -> Unit,
    modifier: Modifier = Modifier,
    /**
     * 관리자가 남의 방을 열람하는 화면이면 true. 입력창이 사라지고 "읽으면 기록이
     * 남아요" 배너가 붙는다.
     */
    adminView: Boolean = false,
    embedded: Boolean = false,
    /** 입력창 아래에 붙는 자리. */
    bottomBar: @Composable () -> Unit = {},
    onOpenPast: (() -> Unit)? = null,
) {
    // Collected with the lifecycle, so state updates stop being observed while the screen is below
    // STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // 입력 중인 글과 지우려던 메시지는 회전에도 남는다.
    var draft by rememberSaveable { mutableStateOf("") }
    var pendingDeleteId by rememberSaveable { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val attacher = viewModel.attacher
    // When there is no attacher, a remembered flow fixed at Idle is collected instead, so the
    // attachment effect below never reaches Ready or Failed.
    val attachState by (attacher?.state
        ?: remember { MutableStateFlow<AttachState>(AttachState.Idle) }
    ).collectAsStateWithLifecycle()

    // Runs for as long as this view model stays in composition and shows each emitted message as
    // an error snackbar.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { snackbar.showFlexSnackbar(it, tone = BannerTone.Error) }
    }
    // 화면이 보이는 동안에만 새 메시지를 묻고(3초마다), 그동안 방을 보이는 것으로 둔다.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner too, so a new owner restarts the polling block;
    // `repeatOnLifecycle` suspends here until the effect itself is cancelled.
    LaunchedEffect(viewModel, lifecycleOwner) {
        // The loop is cancelled on pause and started again on resume; it marks the room visible
        // (so it is read) while it runs and asks only for messages after the last one.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            ChatPollLoop(viewModel)(this)
        }
    }
    // 화면에 돌아올 때마다 읽음을 맞춘다.
    LifecycleResumeEffect(viewModel) {
        // The effect must return a pause/dispose result, so the empty `onPauseOrDispose` only
        // satisfies that contract; nothing is undone on pause.
        viewModel.markReadIfNeeded()
        onPauseOrDispose {}
    }
    // A picked uri is handed to the attacher; if the view model has no attacher, the pick is
    // dropped.
    val pickMedia = rememberMediaPicker { uri, isVideo ->
        attacher?.start(uri, isVideo)
    }
    // 첨부가 준비되면 보내고, 실패하면 알린 뒤 첨부 상태를 비운다.
    LaunchedEffect(attachState) {
        // The effect restarts only when `attachState` changes value, so each Ready or Failed value
        // is handled once before `consume` is called.
        when (val s = attachState) {
            is AttachState.Ready -> {
                viewModel.sendMedia(s.media)
                attacher?.consume()
            }
            is AttachState.Failed -> {
                // The current snackbar is dismissed first, so the failure shows at once instead of
                // waiting behind a snackbar already on screen.
                snackbar.currentSnackbarData?.dismiss()
                snackbar.showFlexSnackbar(s.message, tone = BannerTone.Error)
                attacher?.consume()
            }
            else -> Unit
        }
    }

    // 아래에 붙어 있거나 내가 보낸 메시지일 때만 최신 메시지로 따라간다.
    val newest = state.lines.lastOrNull()?.id
    // Keyed on the newest line id, so it fires when a new message arrives at the bottom and not
    // when older pages are added at the far end of the list.
    LaunchedEffect(newest) {
        val first = listState.firstVisibleItemIndex
        // Index 0 is the bottom item in the reversed list, so `first <= 1` means the user is at or
        // next to the bottom. Example: when reading at index 5, a new line from the other side
        // does not scroll, but a line of my own does. The null check on `newest` guarantees
        // `last()` has a line to return.
        if (newest != null && (first <= 1 || state.lines.last().mine)) {
            listState.animateScrollToItem(0)
        }
    }

    val room = state.room
    // Admin view titles the room "pro · member"; otherwise the other party's name is used, and
    // "대화" is shown until the room loads.
    val title = room?.let {
        var baseTitle = ChatLogic.otherName(it, myId)
        if (adminView) baseTitle = "${it.pro.name} · ${it.member.name}"
        baseTitle
    } ?: "대화"

    // The top bar divider follows `canScrollForward`; with reverseLayout, forward means toward
    // older lines, so the divider appears while older content sits under the bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            FlexTopBar(
                title = title,
                onBack = onBack,
                containerColor = FlexColors.grey100,
                showDivider = listState.canScrollForward,
                actions = {
                    if (onOpenPast != null) {
                        FlexTextButton(text = "지난 대화", onClick = onOpenPast)
                    }
                },
            )
        },
        bottomBar = {
            // 입력창과 하단 자리를 함께 키보드 위로 올린다.
            Column(
                modifier = Modifier.imePadding(),
            ) {
                // The order of cases matters: admin view shows no input even in a closed room, a
                // closed room shows `ClosedBar`, and with no room loaded yet nothing is drawn. The
                // draft is cut to `TEXT_MAX` on every change, pasted text included, and is cleared
                // right after `sendText` gets it.
                when {
                    adminView -> Unit
                    state.room != null && !state.canSend -> ClosedBar()
                    state.room != null ->
                        InputBar(
                            text = draft,
                            onTextChange = { draft = it.take(ChatLogic.TEXT_MAX) },
                            onSend = {
                                viewModel.sendText(draft)
                                draft = ""
                            },
                            onAttach = pickMedia,
                        )
                }
                // The caller's bar is drawn in every case, admin view included, below the input
                // and raised with it above the keyboard.
                bottomBar()
            }
        },
        snackbarHost = { FlexSnackbarHost(snackbar) },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { inner ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .consumeWindowInsets(inner),
            contentAlignment = Alignment.TopStart,
        ) {
            val failure = state.failure
            // Loading wins over failure, so a retry that sets loading hides the failure view;
            // retry simply calls `load` again.
            when {
                state.loading -> FlexSkeletonPage(modifier = Modifier.padding(horizontal = 12.dp))
                failure != null -> FlexFailureView(failure, onRetry = viewModel::load)
                else ->
                    Column(modifier = Modifier.fillMaxSize()) {
                        if (adminView) {
                            InfoBanner(
                                "읽으면 기록이 남아요.",
                                tone = BannerTone.Warning,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            )
                        }
                        when {
                            // An empty list shows the empty state rather than an empty
                            // `LazyColumn`, and the wording differs only for admin view.
                            state.lines.isEmpty() ->
                                EmptyState(
                                    title = "아직 대화가 없어요",
                                    message =
                                        if (adminView) {
                                            "이 방에는 메시지가 없어요."
                                        } else {
                                            "먼저 인사를 건네 보세요."
                                        },
                                    icon3d = FlexImages.flatMessage,
                                )
                            else ->
                                MessageList(
                                    state = state,
                                    onLongPress = { pendingDeleteId = it },
                                    adminView = adminView,
                                    myId = myId,
                                    viewModel = viewModel,
                                    listState = listState,
                                    onOpenMedia = onOpenMedia,
                                )
                        }
                    }
            }
        }
    }
    (attachState as? AttachState.Preparing)?.let { preparing ->
        LoadingOverlay(
            visible = true,
            message = if (preparing.isVideo) "영상을 줄이고 있어요" else "사진을 준비하고 있어요",
            progress = if (preparing.isVideo) preparing.progress else null,
            onCancel = { attacher?.cancel() },
        )
    }

    // The id survives rotation, so the sheet reopens after a configuration change. Both buttons
    // clear the id, and on confirm it is cleared before `delete` so the sheet closes at once.
    pendingDeleteId?.let { id ->
        FlexConfirmSheet(
            title = "이 메시지를 지울까요?",
            message = "상대방 화면에도 \"삭제된 메시지예요\"로 보여요.",
            confirmText = "지우기",
            onConfirm = {
                pendingDeleteId = null
                viewModel.delete(id)
            },
            onDismiss = { pendingDeleteId = null },
            destructive = true,
        )
    }
}

/** 최신 메시지가 아래에 오도록 뒤집어 그린다(reverseLayout). */
@Composable
private fun MessageList(
    state: ChatRoomState,
    myId: String,
    listState: LazyListState,
    viewModel: ChatRoomViewModel,
    onOpenMedia: (messageId: String, kind: String) -> Unit,
    onLongPress: (String) -> Unit,
    adminView: Boolean,
) {
    // `asReversed` gives a reversed view of the list, putting the newest line at index 0; it is
    // rebuilt only when the lines list instance changes.
    val reversed = remember(state.lines) { state.lines.asReversed() }
    // Taken once per lines list, so every item in a pass uses the same current time instead of
    // reading the clock per item.
    val nowMillis = remember(state.lines) { System.currentTimeMillis() }
    // The keys restart the collector when hasOlder or the line count changes, so the comparison
    // uses the current size. In reverseLayout, the highest visible index is the topmost item, and
    // near the oldest line the older page is asked for.
    LaunchedEffect(listState, state.hasOlder, state.lines.size) {
        // Emits the largest visible index, or 0 when nothing is laid out. Index `reversed.size -
        // 1` is the oldest line, and the "older" loading item, when present, has index
        // `reversed.size`.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(OlderLoadCollector(reversed, viewModel))
    }
    // Builds the per-item renderer once per composition; each row is drawn through it by index
    // into `reversed`.
    val itemContent = MessageItemContent(reversed, reversed, nowMillis, state, viewModel, onOpenMedia, adminView, onLongPress, myId)
    LazyColumn(
        modifier = Modifier.fillMaxSize().contentMaxWidth(720.dp),
        state = listState,
        reverseLayout = true,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // 날짜 구분선은 날이 바뀌는 자리(더 오래된 이웃과 날이 다를 때)에만 온다.
        items(count = reversed.size, key = { reversed[it].id }) { index ->
            with(itemContent) { invoke(index) }
        }
        // Added after the messages, so with reverseLayout it sits visually above the oldest line;
        // its fixed key keeps it apart from message ids.
        if (state.loadingOlder) item(key = "older", content = loadingOlderItem)
    }
}

/**
 * Draws a centered pill label across the full width for the day divider text it is given.
 */
@Composable
internal fun DayDivider(text: String) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = FlexColors.grey600,
            modifier =
                Modifier
                    .background(FlexColors.grey200, RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}

/**
 * Draws one message with its meta column on the inner side: left of my bubbles and right of the
 * other side's bubbles. The bottom corner on the sender's side is 4dp, so a bubble of mine has
 * `bottomEnd` at 4dp and others have `bottomStart` at 4dp.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Bubble(
    line: ChatLine,
    readMark: String?,
    viewModel: ChatRoomViewModel,
    onOpenMedia: (messageId: String, kind: String) -> Unit,
    onLongPress: () -> Unit,
    myId: String,
    adminView: Boolean,
    room: Room?,
) {
    // 관리자 열람에서는 전문가가 보낸 말을 오른쪽에 둔다.
    val mine = if (adminView) line.senderIsPro(room) else line.mine
    val horizontal = if (mine) Alignment.End else Alignment.Start
    val shape =
        RoundedCornerShape(
            topStart = 18.dp,
            topEnd = 18.dp,
            bottomStart = if (mine) 18.dp else 4.dp,
            bottomEnd = if (mine) 4.dp else 18.dp,
        )

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        if (mine) Meta(line, readMark, viewModel)
        Column(horizontalAlignment = horizontal, modifier = Modifier.widthIn(max = 280.dp)) {
            when {
                // Deleted lines show a placeholder without a long-press handler, so they cannot be
                // picked for deletion again.
                line.deleted ->
                    Text(
                        text = "삭제된 메시지예요",
                        style = MaterialTheme.typography.bodyMedium,
                        color = FlexColors.grey500,
                        modifier =
                            Modifier
                                .background(FlexColors.grey200, shape)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                    )
                // Only the "text" kind renders `body`; any other kind that is not deleted goes to
                // the media bubble. The empty `onClick` is there because `combinedClickable` needs
                // one to carry the long press.
                line.kind == "text" ->
                    Text(
                        text = line.body,
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (mine) FlexColors.white else FlexColors.grey900,
                        modifier =
                            Modifier
                                .background(if (mine) FlexColors.blue500 else FlexColors.white, shape)
                                .combinedClickable(
                                    onClick = {},
                                    onLongClick = onLongPress,
                                )
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                    )
                else -> MediaBubble(line, onOpenMedia = onOpenMedia, viewModel = viewModel, onLongPress = onLongPress)
            }
            // Failed sends get retry and discard links under the bubble; `Meta` shows no mark for
            // this state, so this row is the only failure cue.
            if (line.state == LineState.Failed) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("보내지 못했어요 · ", style = MaterialTheme.typography.labelMedium, color = FlexColors.red600)
                    Text(
                        text = "다시 보내기",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = FlexColors.blue600,
                        modifier =
                            Modifier
                                .flexClickable(onClick = { viewModel.retry(line.id) })
                                .padding(vertical = 8.dp),
                    )
                    Text(
                        text = " · 지우기",
                        style = MaterialTheme.typography.labelMedium,
                        color = FlexColors.grey600,
                        modifier =
                            Modifier
                                .flexClickable(onClick = { viewModel.discard(line.id) })
                                .padding(vertical = 8.dp),
                    )
                }
            }
        }
        if (!mine) Meta(line, readMark, viewModel)
    }
}

/**
 * Returns false while the room is null, so in admin view every bubble sits on the left until the
 * room loads.
 */
private fun ChatLine.senderIsPro(room: Room?): Boolean = room != null && senderId == room.pro.id

/** 보내는 중·읽음 표시와 보낸 시각. */
@Composable
private fun Meta(
    line: ChatLine,
    readMark: String?,
    viewModel: ChatRoomViewModel,
) {
    // Mark precedence: sending shows "보내는 중", failed shows nothing, otherwise the given read mark
    // shows if present. The send time shows only once the line is Sent.
    Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(horizontal = 6.dp)) {
        val mark =
            when {
                line.state == LineState.Sending -> "보내는 중"
                line.state == LineState.Failed -> null
                readMark != null -> readMark
                else -> null
            }
        if (mark != null) Text(mark, style = MaterialTheme.typography.labelSmall, color = FlexColors.blue600)
        if (line.state == LineState.Sent) {
            Text(SeoulTime.timeLabel(line.createdAt), style = MaterialTheme.typography.labelSmall, color = FlexColors.grey500)
        }
    }
}

/** 미디어 말풍선. 기기에 남은 썸네일이 있으면 그것을, 없으면 서버에서 받아 보여 준다. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MediaBubble(
    line: ChatLine,
    viewModel: ChatRoomViewModel,
    onOpenMedia: (messageId: String, kind: String) -> Unit,
    onLongPress: () -> Unit,
) {
    // Lines of a media kind but without media render nothing at all.
    val media = line.media ?: return
    val isVideo = line.kind == "video"
    // 아직 서버 id 가 없으면 열 수 없다.
    val serverId = media.id.takeIf { it.isNotBlank() }
    Box(
        modifier =
            Modifier.combinedClickable(
                onClick = { if (serverId != null) onOpenMedia(serverId, line.kind) },
                onLongClick = onLongPress,
            ),
    ) {
        // Prefers the local thumbnail file if it still exists on disk. Otherwise, when a server id
        // exists, it fetches "thumb" if the media has one and "original" if not; with neither, it
        // yields null. The lambda is remembered on all its inputs so the thumb does not reload on
        // each recomposition.
        val loadThumb: suspend () -> File? =
            remember(line, serverId, viewModel, media) {
                {
                    line.localThumb?.takeIf { it.exists() }
                        ?: serverId?.let { viewModel.file(it, if (media.hasThumb) "thumb" else "original") }
                }
            }
        FlexMediaThumb(
            mediaKey = serverId ?: line.id,
            isVideo = isVideo,
            durationMs = media.durationMs,
            loadFile = loadThumb,
            size = 200.dp,
            onClick = serverId?.let { id -> { onOpenMedia(id, line.kind) } },
        )
    }
}

/**
 * Draws the attach button, a text field that takes the remaining width, and a send button; the
 * bottom system inset is added under the row.
 */
@Composable
private fun InputBar(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttach: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(FlexColors.white)
                .padding(start = 4.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
                .padding(FlexWindowInsets.bottom.asPaddingValues()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        FlexIconButton(icon = Icons.Rounded.Add, contentDescription = "사진이나 영상 보내기", onClick = onAttach)
        FlexTextField(
            value = text,
            onValueChange = onTextChange,
            placeholder = "메시지를 입력하세요",
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(4.dp))
        // Whitespace-only text counts as blank, so the send button stays disabled and `onSend` is
        // never called with an empty draft.
        val canSend = text.isNotBlank()
        FlexIconButton(
            icon = Icons.Rounded.ArrowUpward,
            contentDescription = "보내기",
            onClick = onSend,
            enabled = canSend,
            tint = if (canSend) FlexColors.blue500 else FlexColors.grey400,
        )
    }
}

/** 더 보낼 수 없는 대화의 하단 한 줄. */
@Composable
private fun ClosedBar() {
    // Takes the input bar's place with a fixed notice; it pads for the bottom inset like
    // `InputBar`, so the layout height stays close when a room closes.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(FlexColors.white)
            .padding(FlexWindowInsets.bottom.asPaddingValues())
            .padding(vertical = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "지난 대화예요.",
            style = MaterialTheme.typography.bodyLarge,
            color = FlexColors.grey600,
        )
    }
}
