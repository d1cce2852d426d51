/*
 * Drives one chat room screen. It loads the latest page when created, then polls for changes after
 * a sequence cursor, pages back through older history, sends text and media through drafts added
 * right away, deletes messages and reports reads. Every change lands in one `MutableStateFlow`
 * through `update`, and `ChatLogic` merges and orders the lines. `pollCursor`, `loadedOnce` and
 * the maps keyed by line id are shared between these coroutines. A send goes from draft to
 * `deliver`, to an upload for media, to `api.send`, and finally merges the server's line back into
 * the list.
 */
package com.velnerio.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.media.AndroidMediaPreparer
import com.velnerio.core.ui.media.MediaAttacher
import com.velnerio.core.ui.media.PreparedMedia
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * 한 방의 ViewModel. 프로토콜을 모르고 [ChatApi]·[MediaClient]만 안다.
 *
 * 폴링 주기는 [poll]을 부르는 쪽이 정한다. 코루틴은 ViewModel 스코프에서 돌므로
 * ViewModel이 죽으면 함께 취소된다.
 */
class ChatRoomViewModel(
    private val api: ChatApi,
    private val media: MediaClient,
    private val roomId: String,
    private val readOnly: Boolean = false,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    preparer: AndroidMediaPreparer? = null,
) : ViewModel() {

    // Null when no preparer is passed; built on `viewModelScope`, so its work stops when the
    // ViewModel is cleared.
    val attacher = preparer?.let { MediaAttacher(it, viewModelScope) }

    // Every change goes through `update`, which reapplies the lambda to the latest value, so
    // coroutines finishing in any order do not overwrite each other's fields.
    private val _state = MutableStateFlow(ChatRoomState())
    val state: StateFlow<ChatRoomState> = _state.asStateFlow()

    /** 일회성 알림(스낵바용). conflated를 쓰면 두 번째 알림이 첫 번째를 덮어쓴다. */
    private val _messages = Channel<String>(Channel.BUFFERED)
    // `trySend` never suspends. When the buffer is full the alert is dropped, and `receiveAsFlow`
    // hands each alert to a single collector.
    val messages: Flow<String> = _messages.receiveAsFlow()

    /** 보내기를 기다리는 본을 줄 id별로 보관한다. 재전송이 같은 원본을 쓴다. */
    private val pendingMedia = HashMap<String, PreparedMedia>()

    /** 재전송이 같은 미디어 id를 쓰도록 줄 id별로 기억한다. */
    private val mediaIds = HashMap<String, String>()

    // Highest seq seen so far. It only grows, through `advanceCursor`, and incremental polls ask
    // for messages after it.
    @Volatile
    private var pollCursor = 0L
    // Keeps a second `poll` from starting while one is running.
    private var polling = false
    // Allows at most one read request at a time; it is cleared in that request's `finally`.
    private var reading = false

    // False until a full page has loaded. Until then `poll` re-reads the latest page instead of
    // asking after a cursor that was never set.
    @Volatile
    private var loadedOnce = false

    /** 화면이 보이는지. 백그라운드로 간 방을 읽음 처리하면 안 된다. */
    private var visible = false

    // Becoming visible can send a read right away. Hiding only clears the flag, so later
    // `markReadIfNeeded` calls return early.
    fun setVisible(value: Boolean) {
        visible = value
        if (value) markReadIfNeeded()
    }

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // The spinner shows only when no lines are on screen; a refresh over existing lines
            // keeps them visible.
            _state.update { it.copy(loading = it.lines.isEmpty(), failure = null) }
            when (val result = api.messages(roomId)) {
                is ServerResult.Ok -> {
                    showLatest(result.value)
                    markReadIfNeeded()
                }
                is ServerResult.Err -> _state.update {
                    // A failed load becomes a failure screen only when there is nothing to show;
                    // otherwise the old lines stay and the error is dropped.
                    if (it.lines.isEmpty()) {
                        it.copy(loading = false, failure = result.error.toFailure())
                    } else {
                        it.copy(loading = false)
                    }
                }
            }
        }
    }

    // `hasOlder` treats a page of 50 or more items as a sign that more history exists. For
    // example, 50 items gives true and 49 gives false.
    private fun showLatest(page: MessagePage) {
        loadedOnce = true
        advanceCursor(page.items)
        _state.update {
            it.copy(
                loading = false,
                failure = null,
                room = page.room ?: it.room,
                lines = ChatLogic.merge(it.lines, page.items),
                hasOlder = page.items.size >= 50,
            )
        }
    }

    private fun advanceCursor(items: List<Message>) {
        // Empty pages leave the cursor alone. For example, cursor 120 with item seqs 118 and 125
        // becomes 125.
        val highest = items.maxOfOrNull { it.seq } ?: return
        pollCursor = maxOf(pollCursor, highest)
    }

    /** 새 메시지가 없으면 상태를 건드리지 않아 재구성하지 않는다. */
    suspend fun poll() {
        // This return sits before the `try`, so it does not clear the flag owned by the running
        // call.
        if (polling) return
        polling = true
        try {
            if (!loadedOnce) {
                // 첫 로딩이 실패했던 경우 — 커서가 없으니 증분을 묻지 않고 다시 읽는다.
                val result = api.messages(roomId)
                if (result is ServerResult.Ok) {
                    showLatest(result.value)
                    markReadIfNeeded()
                }
                // Returning inside `try` still runs the `finally`, so the flag is released.
                return
            }
            when (val result = api.messages(roomId, after = pollCursor)) {
                is ServerResult.Ok -> {
                    advanceCursor(result.value.items)
                    val page = result.value
                    // A page that carries only deletions or a room update still changes state.
                    // Deletions are applied to the list after merging, and the merge is skipped
                    // when there are no new items.
                    val changed = page.items.isNotEmpty() || page.room != null || page.deleted.isNotEmpty()
                    if (changed) {
                        _state.update {
                            it.copy(
                                failure = null,
                                room = page.room ?: it.room,
                                lines = ChatLogic.markDeleted(
                                    if (page.items.isEmpty()) it.lines else ChatLogic.merge(it.lines, page.items),
                                    page.deleted,
                                ),
                            )
                        }
                    }
                    // Only messages from others can raise the read position; the user's own
                    // messages do not trigger a read.
                    if (page.items.any { !it.mine }) markReadIfNeeded()
                }
                // 증분 실패는 표시를 바꾸지 않는다.
                is ServerResult.Err -> Unit
            }
        } finally {
            polling = false
        }
    }

    fun loadOlder() {
        val current = _state.value
        // Refuses to page when the last page was short or a request is already running.
        if (!current.hasOlder || current.loadingOlder) return
        val oldest = ChatLogic.firstSeq(current.lines) ?: return
        // The flag is set before the launch, so an immediate second call is rejected by the guard
        // above.
        _state.update { it.copy(loadingOlder = true) }
        viewModelScope.launch {
            when (val result = api.messages(roomId, before = oldest)) {
                is ServerResult.Ok -> _state.update {
                    it.copy(
                        lines = ChatLogic.merge(it.lines, result.value.items),
                        hasOlder = result.value.items.size >= 50,
                        loadingOlder = false,
                    )
                }
                is ServerResult.Err -> {
                    _state.update { it.copy(loadingOlder = false) }
                    _messages.trySend(result.error.message)
                }
            }
        }
    }

    fun sendText(text: String) {
        // 보내기 전에 본문을 2000자로 자른다.
        val body = text.trim().take(ChatLogic.TEXT_MAX)
        // Nothing is added when the trimmed body is empty, the room is read-only or the state
        // forbids sending.
        if (body.isEmpty() || readOnly || !_state.value.canSend) return
        val draft = ChatLine(
            id = newId(), seq = null, mine = true, kind = "text", body = body, media = null,
            createdAt = nowMillis(), state = LineState.Sending,
        )
        // The draft has no seq until the server returns the stored line, and `ChatLogic.order`
        // places it among the existing lines.
        _state.update { it.copy(lines = ChatLogic.order(it.lines + draft)) }
        deliver(draft)
    }

    fun sendMedia(prepared: PreparedMedia) {
        if (readOnly || !_state.value.canSend) return
        val kind = if (prepared.isVideo) "video" else "image"
        val draft = ChatLine(
            id = newId(), seq = null, mine = true, kind = kind, body = "",
            media = MessageMedia(
                id = "", kind = kind, durationMs = prepared.durationMs,
                width = prepared.width, height = prepared.height,
            ),
            createdAt = nowMillis(), state = LineState.Sending,
            localThumb = prepared.thumb,
            retryMediaPath = prepared.original.absolutePath,
        )
        // The prepared files are kept under the draft's id, so a retry uploads the same originals.
        // They are removed on success or discard.
        pendingMedia[draft.id] = prepared
        _state.update { it.copy(lines = ChatLogic.order(it.lines + draft)) }
        deliver(draft)
    }

    fun retry(lineId: String) {
        // Only failed lines can be retried. The same line, with the same id, is delivered again.
        val line = _state.value.lines.find { it.id == lineId && it.state == LineState.Failed } ?: return
        update(lineId) { copy(state = LineState.Sending) }
        deliver(line)
    }

    /** 실패한 줄을 목록에서 지운다(= 보내기 포기). 본을 담은 임시 파일도 함께 지운다. */
    fun discard(lineId: String) {
        // Also deletes the temporary files. Lines already in `Sent` state are never removed by
        // this filter.
        pendingMedia.remove(lineId)?.let(::cleanUp)
        _state.update { state -> state.copy(lines = state.lines.filterNot { it.id == lineId && it.state != LineState.Sent }) }
    }

    private fun deliver(line: ChatLine) {
        viewModelScope.launch {
            // Text skips the upload. For media, a null from `uploadFor` ends the coroutine,
            // because that function has already marked the line failed and sent an alert.
            val mediaId = if (line.kind == "text") null else uploadFor(line) ?: return@launch
            when (val result = api.send(roomId, line.id, line.kind, line.body, mediaId)) {
                is ServerResult.Ok -> {
                    // Temporary files are deleted only after the server has accepted the message.
                    pendingMedia.remove(line.id)?.let(::cleanUp)
                    _state.update { state ->
                        val lines = ChatLogic.merge(state.lines, listOf(result.value))
                        state.copy(
                            lines = lines,
                            room = state.room?.copy(lastSeq = maxOf(state.room.lastSeq, result.value.seq)),
                        )
                    }
                }
                is ServerResult.Err -> {
                    update(line.id) { copy(state = LineState.Failed) }
                    closeRoomIfClosed(result.error)
                    _messages.trySend(result.error.message)
                }
            }
        }
    }

    /** 서버가 방이 닫혔다고 알리면("room_closed") 방 상태를 닫힘으로 바꾼다. */
    private fun closeRoomIfClosed(error: ServerError) {
        if (error.reason == "room_closed") {
            _state.update { it.copy(room = it.room?.copy(status = "closed")) }
        }
    }

    /** 줄의 본을 올리고 미디어 id를 돌려준다. 실패는 줄을 실패로 돌리고 null. */
    private suspend fun uploadFor(line: ChatLine): String? {
        // `null` here means nothing is held under this line id, for example after `discard`.
        val prepared = pendingMedia[line.id]
        if (prepared == null) {
            // 본이 사라졌으면 줄을 실패로 표시하고 다시 고르라고 알린다.
            update(line.id) { copy(state = LineState.Failed) }
            _messages.trySend("파일을 다시 골라 주세요.")
            return null
        }
        val spec = MediaSpec(
            id = mediaIdFor(line.id),
            kind = if (prepared.isVideo) "video" else "image",
            purpose = "chat",
            contentType = prepared.contentType,
            width = prepared.width,
            height = prepared.height,
            durationMs = prepared.durationMs,
        )
        // `mediaIdFor` returns the same id on every retry of this line.
        return when (val result = media.upload(spec, prepared.original, thumb = prepared.thumb)) {
            is ServerResult.Ok -> result.value.id
            is ServerResult.Err -> {
                update(line.id) { copy(state = LineState.Failed) }
                closeRoomIfClosed(result.error)
                _messages.trySend(result.error.message)
                null
            }
        }
    }

    // The first call for a line creates an id, and later calls return that same id.
    private fun mediaIdFor(lineId: String): String =
        mediaIds.getOrPut(lineId) { newId() }

    /** 보내기가 끝났거나 버린 뒤 임시 파일을 지운다. */
    private fun cleanUp(prepared: PreparedMedia) {
        prepared.original.delete()
        prepared.thumb?.delete()
    }

    // Deletes the files of any media still waiting to be sent when the ViewModel goes away.
    override fun onCleared() {
        pendingMedia.values.forEach(::cleanUp)
        pendingMedia.clear()
    }

    // Applies `change` to every line whose id matches, leaving the other lines as they are.
    private fun update(lineId: String, change: ChatLine.() -> ChatLine) {
        _state.update { state ->
            state.copy(lines = state.lines.map { if (it.id == lineId) it.change() else it })
        }
    }

    fun delete(lineId: String) {
        val line = _state.value.lines.find { it.id == lineId } ?: return
        // Lines that `ChatLogic.canDelete` rejects at the current time never reach the server.
        if (!ChatLogic.canDelete(line, nowMillis())) {
            // 지울 수 없는 줄은 서버에 묻기 전에 막는다.
            _messages.trySend("보낸 지 10분이 지난 메시지는 지울 수 없어요.")
            return
        }
        viewModelScope.launch {
            when (val result = api.deleteMessage(lineId)) {
                is ServerResult.Ok -> update(lineId) {
                    // The line stays in the list as a deleted entry, with its body and media
                    // cleared.
                    copy(deleted = true, body = "", media = null)
                }
                is ServerResult.Err -> _messages.trySend(result.error.message)
            }
        }
    }

    fun markReadIfNeeded() {
        // Does nothing for read-only rooms, hidden screens or while a read is already in flight.
        if (readOnly || !visible || reading) return
        val state = _state.value
        // When the room is unknown, the last-read seq counts as 0; a null target means nothing is
        // unread.
        val target = ChatLogic.unreadTarget(state.lines, state.room?.myLastReadSeq ?: 0L) ?: return
        // Set before the launch, so a call made while this request runs returns at the guard.
        reading = true
        viewModelScope.launch {
            try {
                // On success the whole room is replaced by the one the server returns; failures
                // are ignored.
                when (val result = api.read(roomId, target)) {
                    is ServerResult.Ok -> _state.update { it.copy(room = result.value) }
                    is ServerResult.Err -> Unit
                }
            } finally {
                reading = false
            }
        }
    }

    // Any server error is turned into `null`, and the error itself is not reported.
    suspend fun file(mediaId: String, variant: String): File? =
        when (val result = media.file(mediaId, variant)) {
            is ServerResult.Ok -> result.value
            is ServerResult.Err -> null
        }
}
