/*
 * Screen state for one member's care record: the member's details, skill progress with paged
 * notes, templates and measurements, plus a note editor whose photos and videos upload as soon as
 * they are attached. Every change goes through `_state.update` on one immutable
 * `MemberDetailState`, and one-off texts go out on `messages`. Most server actions follow one
 * pattern: an optional optimistic edit, a call on `viewModelScope`, then an `Ok` merge or an `Err`
 * rollback with a message. `generation` ties note paging to the latest full load, and the two
 * upload maps tie each draft's `localId` to its disk copy and its server id.
 */
package com.velnerio.feature.care

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.ids.RetryIds
import com.velnerio.core.ui.media.AndroidMediaPreparer
import com.velnerio.core.ui.media.AttachState
import com.velnerio.core.ui.media.MediaAttacher
import com.velnerio.core.ui.media.PreparedMedia
import com.velnerio.core.ui.time.SeoulTime
import java.io.File
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * `nowMillis` and `newId` are injected so the clock and ids can be fixed. `preparer` decides
 * whether `attacher` exists, and through it whether media can be picked.
 */
class MemberDetailViewModel(
    private val api: CareApi,
    private val media: MediaClient,
    private val memberId: String,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    preparer: AndroidMediaPreparer? = null,
) : ViewModel() {

    // Kept private so that every write goes through `update`, and each change is a copy of the
    // previous state.
    private val _state = MutableStateFlow(MemberDetailState())
    val state: StateFlow<MemberDetailState> = _state.asStateFlow()
    // Each sender uses `trySend`, so a message never suspends the caller. Through `receiveAsFlow`,
    // each message is delivered to only one collector.
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()
    // Null means no further page is known. `load` and `loadMoreNotes` set it from the `next` field
    // of a successful progress response.
    private var notesCursor: String? = null

    // Bumped by each reload, so an older-page request started before it is dropped.
    private var generation = 0

    /** 미디어 고르기 — preparer 가 있을 때만 있어요. */
    val attacher: MediaAttacher? = preparer?.let { MediaAttacher(it, viewModelScope) }

    // `load` touches only `_state`, `_messages`, `notesCursor` and `generation`, which are all
    // declared above this block. Any field it starts to use must also be declared above `init`, or
    // it will still be unset here.
    init { load(first = true) }

    // Keys measurement ids by the submitted values. This lets `addMeasurement` reuse an id until
    // `done` is called after a success.
    private val measurementIds = RetryIds(newId)

    /**
     * localId 별 디스크 사본 — 편집기가 닫히면 치워요. mediaIds 는 올리기 재시도가 같은
     * mediaId 를 쓰게 해요.
     */
    private val pendingUploads = HashMap<String, PreparedMedia>()
    private val mediaIds = HashMap<String, String>()

    // `first = true` puts the screen back into loading and clears `failure`. `refresh` reloads
    // without touching the loading state.
    fun retry() = load(first = true)

    fun refresh() = load(first = false)

    // Detail, progress and templates each fail on their own. Only a detail error stops the merge,
    // and a failed progress or template call keeps whatever was shown before.
    private fun load(first: Boolean) {
        // Bumped before the launch, so a `loadMoreNotes` request already in flight sees the
        // mismatch when it returns.
        generation++
        viewModelScope.launch {
            if (first) _state.update { it.copy(loading = true, failure = null) }
            // 상세, 진행 상황, 템플릿을 동시에 요청
            coroutineScope {
                // The three calls run concurrently inside `coroutineScope`. The awaits only order
                // how the results are read.
                val d = async { api.detail(memberId) }
                val p = async { api.progress(memberId) }
                val t = async { api.templates() }
                val detail = d.await()
                val progress = p.await()
                val templates = t.await()
                when (detail) {
                    is ServerResult.Err -> {
                        // An error takes over the screen only before any detail has loaded;
                        // afterwards the shown data stays and the error is a message.
                        if (_state.value.detail != null) _messages.trySend(detail.error.message)
                        // On a first load that fails, `failure` is set and no detail exists. On a
                        // later failure, `failure` keeps its old value and the shown detail stays.
                        _state.update {
                            it.copy(loading = false, failure = if (it.detail == null) detail.error.toFailure() else it.failure)
                        }
                    }
                    is ServerResult.Ok -> {
                        // The cursor moves only on a successful progress response, so a failed
                        // call leaves paging where it was.
                        if (progress is ServerResult.Ok) notesCursor = progress.value.next
                        // `hasMoreNotes` reads the cursor after the assignment above. If the
                        // progress call failed, the old cursor decides it.
                        _state.update {
                            it.copy(
                                loading = false, failure = null,
                                detail = detail.value,
                                progress = (progress as? ServerResult.Ok)?.value?.let { v ->
                                    v.copy(notes = CareLogic.sortNotes(v.notes))
                                } ?: it.progress,
                                templates = (templates as? ServerResult.Ok)?.value ?: it.templates,
                                hasMoreNotes = notesCursor != null,
                            )
                        }
                        // Sent after the state update, so the message arrives over the fresh
                        // detail rather than a loading screen.
                        if (progress is ServerResult.Err) _messages.trySend(progress.error.message)
                    }
                }
            }
        }
    }

    // Only the `tab` field changes, and nothing is fetched.
    fun selectTab(tab: DetailTab) = _state.update { it.copy(tab = tab) }

    /** 다음 페이지의 노트를 이어 붙여요. 커서가 없거나 이미 불러오는 중이면 아무것도 안 해요. */
    fun loadMoreNotes() {
        // The cursor is copied before launching, so a `load` that resets `notesCursor` cannot
        // change which page this request asks for.
        val cursor = notesCursor ?: return
        if (_state.value.loadingMoreNotes) return
        _state.update { it.copy(loadingMoreNotes = true) }
        // Example: `generation` is 3 here, and a `refresh` runs before the reply. It becomes 4,
        // the page is thrown away, and only the loading flag is cleared.
        val gen = generation
        viewModelScope.launch {
            val result = api.progress(memberId, cursor)
            if (gen != generation) {
                _state.update { it.copy(loadingMoreNotes = false) }
                return@launch
            }
            when (result) {
                is ServerResult.Ok -> {
                    // The cursor is assigned before the state update, so `hasMoreNotes` reflects
                    // the page just received.
                    notesCursor = result.value.next
                    // Notes already present win over duplicates by id, because `distinctBy` keeps
                    // the first. If `progress` is null, the new notes are dropped and only the
                    // flags change.
                    _state.update { current ->
                        val merged = ((current.progress?.notes ?: emptyList()) +
                            result.value.notes).distinctBy { it.id }
                        current.copy(
                            progress = current.progress?.copy(notes = CareLogic.sortNotes(merged)),
                            hasMoreNotes = notesCursor != null,
                            loadingMoreNotes = false,
                        )
                    }
                }
                is ServerResult.Err -> {
                    // 커서를 그대로 둬요 — 같은 자리를 다시 시도할 수 있어야 해요.
                    _state.update { it.copy(loadingMoreNotes = false) }
                    _messages.trySend(result.error.message)
                }
            }
        }
    }

    // ── 진도 ────────────────────────────────────────────────────────

    /**
     * 한 항목을 다음 상태로 돌려요 — 바뀌기 전 것을 들고 있다가 거절되면 그 자리로 되돌려요.
     */
    fun cycleSkill(itemId: String) {
        val progress = _state.value.progress ?: return
        // A skill with no entry counts as `"none"`, and that same value is what a failed save
        // restores.
        val current = progress.skills.firstOrNull { it.itemId == itemId }?.status ?: "none"
        val next = CareLogic.nextSkillStatus(current)
        // The optimistic change is made before the call, so the screen flips right away.
        setSkillLocally(itemId, next)
        viewModelScope.launch {
            // Only the changed item is sent, as a one-entry map.
            when (val result = api.putSkills(memberId, mapOf(itemId to next))) {
                // 응답이 주는 skills 배열로 덮어요 — 진실은 서버 쪽이에요.
                is ServerResult.Ok -> _state.update { c ->
                    // 빈 배열로 멀쩡한 진도를 날리지 않아요.
                    c.copy(progress = c.progress?.copy(skills = result.value.skills.ifEmpty {
                        c.progress?.skills ?: emptyList()
                    }))
                }
                is ServerResult.Err -> {
                    // Rolls back to `current`, the status read before the change. A second tap
                    // made while this call was pending is overwritten too.
                    setSkillLocally(itemId, current)
                    _messages.trySend(result.error.message)
                }
            }
        }
    }

    // Does nothing before progress has loaded. An item missing from the list is appended with the
    // new status.
    private fun setSkillLocally(itemId: String, status: String) {
        _state.update { c ->
            val progress = c.progress ?: return@update c
            val skills = if (progress.skills.any { it.itemId == itemId }) {
                progress.skills.map { if (it.itemId == itemId) it.copy(status = status) else it }
            } else progress.skills + SkillEntry(itemId, status)
            c.copy(progress = progress.copy(skills = skills))
        }
    }

    fun setLevel(level: String) {
        val before = _state.value.progress?.level
        // Re-selecting the current level sends nothing.
        if (level == before) return
        _state.update { it.copy(progress = it.progress?.copy(level = level)) }
        viewModelScope.launch {
            // Sends an empty skill map, so only the level changes on the server. On success, just
            // the member detail is fetched again.
            when (val result = api.putSkills(memberId, emptyMap(), level = level)) {
                is ServerResult.Ok -> reloadMember()
                is ServerResult.Err -> {
                    // Restores `before`, which may be null if no progress was loaded when the call
                    // began.
                    _state.update { it.copy(progress = it.progress?.copy(level = before)) }
                    _messages.trySend(result.error.message)
                }
            }
        }
    }

    // A failure here is silent: the level change already succeeded, and the old detail stays.
    private suspend fun reloadMember() {
        val result = api.detail(memberId)
        if (result is ServerResult.Ok) {
            _state.update { it.copy(detail = result.value) }
        }
    }

    // ── 지표 ────────────────────────────────────────────────────────

    /** 값이 숫자로 읽히지 않으면 false — 그때는 아무것도 보내지 않아요. */
    fun addMeasurement(
        itemId: String,
        valueText: String,
        date: String,
        note: String?,
        onSaved: () -> Unit = {},
    ): Boolean {
        // The `Boolean` result only says the input parsed. The server outcome comes later, through
        // `onSaved` or a message.
        val value = CareLogic.parseValue(valueText)
        if (value == null) {
            _messages.trySend("숫자로 적어 주세요.")
            return false
        }
        // The note is trimmed, and null becomes empty, so `null` and `"  "` give the same key.
        val id = measurementIds.idFor(listOf(itemId, value, date, note?.trim().orEmpty()))
        viewModelScope.launch {
            when (val result = api.addMeasurement(memberId, id, itemId, value, date, note)) {
                is ServerResult.Ok -> {
                    // The id is released only after the server accepts it. A failed attempt keeps
                    // it for the next try with the same values.
                    measurementIds.done(id)
                    _state.update { c ->
                        val progress = c.progress ?: return@update c
                        // Removes any entry with the returned id before appending, so a repeated
                        // save leaves one row, not two.
                        val others = progress.measurements.filterNot { it.id == result.value.id }
                        c.copy(progress = progress.copy(measurements = others + result.value))
                    }
                    // Called after the state holds the new row. On failure it is never called.
                    onSaved()
                }
                is ServerResult.Err -> _messages.trySend(result.error.message)
            }
        }
        return true
    }

    // Nothing is removed until the server confirms. On failure the row stays and a message is
    // sent.
    fun deleteMeasurement(id: String) {
        viewModelScope.launch {
            when (val result = api.deleteMeasurement(id)) {
                is ServerResult.Ok -> _state.update { c ->
                    val progress = c.progress ?: return@update c
                    c.copy(progress = progress.copy(
                        measurements = progress.measurements.filterNot { it.id == id },
                    ))
                }
                is ServerResult.Err -> _messages.trySend(result.error.message)
            }
        }
    }

    // ── 노트: 작성·수정 ─────────────────────────────────────────────

    /** [note] 가 있으면 그 값으로 채워 열어요(=수정). */
    fun openEditor(note: ProNote? = null) {
        // A new note gets a fresh `draftId` and today's date from `SeoulTime`. An existing note
        // copies its fields and keeps `noteId` and `version` for the update.
        _state.update {
            val editor = if (note == null) {
                NoteEditor(draftId = newId(), lessonDate = SeoulTime.dateKey(nowMillis()))
            } else {
                NoteEditor(
                    noteId = note.id,
                    version = note.version,
                    lessonDate = note.lessonDate,
                    practiced = note.practiced,
                    comments = note.comments,
                    homework = note.homework,
                    privateMemo = note.privateMemo,
                    visible = note.visible,
                    // 이미 올라간 미디어는 Ready 초안으로 풀어요.
                    media = note.media.map { ref ->
                        DraftMedia(
                            localId = newId(),
                            mediaId = ref.id,
                            kind = ref.kind,
                            durationMs = ref.durationMs,
                            thumb = null,
                            state = DraftMediaState.Ready,
                            hasThumb = ref.hasThumb,
                        )
                    },
                )
            }
            // 연 순간의 지문을 기준으로 삼아 바뀐 게 있는지 가려요.
            it.copy(editor = editor.copy(baseline = editor.fingerprint))
        }
    }

    /** ← 손잡이: 바뀐 게 없으면 그냥 닫고, 있으면 한 번 붙잡아요. */
    fun requestCloseEditor() {
        // Tapping with no editor open does nothing.
        val editor = _state.value.editor ?: return
        if (editor.saving) return // 저장 중에는 막아요 — 결과가 뒤에서 돌아와요.
        // When nothing differs from `baseline`, the editor closes without asking.
        if (!editor.dirty) {
            closeEditor()
        } else {
            _state.update { it.copy(editor = editor.copy(askingDiscard = true)) }
        }
    }

    // Only clears the discard prompt. The draft is left as it was.
    fun keepEditing() = _state.update { it.copy(editor = it.editor?.copy(askingDiscard = false)) }

    // Called both directly and after a confirmed discard. The null and `saving` checks keep a
    // second call from deleting files twice or closing mid-save.
    fun closeEditor() {
        // 이미 닫혔으면 손대지 않아요 — 파일 치우기까지 이중 실행되지 않게.
        val editor = _state.value.editor ?: return
        if (editor.saving) return
        // 진행 중인 고르기가 있으면 멈춰요.
        attacher?.cancel()
        // 붙여둔 디스크 사본을 치워요.
        editor.media.forEach { discardUpload(it.localId) }
        _state.update { it.copy(editor = null) }
    }

    // Every edit, even the identity edit in `retryUpload`, clears `error`. Does nothing when no
    // editor is open.
    fun editDraft(change: (NoteEditor) -> NoteEditor) =
        _state.update { it.copy(editor = it.editor?.let { e -> change(e).copy(error = null) }) }

    // ── 편집기 미디어 ───────────────────────────────────────────────

    /** 갤러리가 돌려준 결과를 받아요. */
    fun onAttachState(state: AttachState) {
        // `consume` comes after handling, so each ready or failed result is acted on once. Any
        // other state is ignored.
        when (state) {
            is AttachState.Ready -> {
                attach(state.media)
                attacher?.consume()
            }
            is AttachState.Failed -> {
                _messages.trySend(state.message)
                attacher?.consume()
            }
            else -> Unit
        }
    }

    /**
     * 고른 파일을 편집기에 붙여요 — 여섯 개까지만 받아요.
     *
     * **올리기는 여기서 시작해요** — 저장이 아니라: 붙이는 순간 올려두고, 저장은 올라간
     * mediaId 만 내보내요.
     */
    fun attach(prepared: PreparedMedia) {
        // The size check runs before anything is stored, so a rejected file is neither uploaded
        // nor kept in `pendingUploads`.
        val editor = _state.value.editor ?: return
        if (editor.media.size >= CareLogic.MEDIA_MAX) {
            _messages.trySend("사진·영상은 6개까지 붙일 수 있어요.")
            return
        }
        val draft = DraftMedia(
            localId = newId(),
            mediaId = null,
            kind = if (prepared.isVideo) "video" else "image",
            durationMs = prepared.durationMs,
            thumb = prepared.thumb,
            state = DraftMediaState.Uploading,
        )
        // Stored before `upload`, which finds the file only through this map.
        pendingUploads[draft.localId] = prepared
        editDraft { it.copy(media = it.media + draft) }
        upload(draft.localId)
    }

    // Sets `Uploading` first so the chip changes at once. `upload` then reuses the `mediaId` kept
    // in `mediaIds`.
    fun retryUpload(localId: String) {
        editDraft { it }
        updateDraftMedia(localId) { it.copy(state = DraftMediaState.Uploading) }
        upload(localId)
    }

    // Deletes the disk copy first, then drops the chip. An upload still running finds no chip to
    // update.
    fun removeMedia(localId: String) {
        discardUpload(localId)
        editDraft { it.copy(media = it.media.filterNot { m -> m.localId == localId }) }
    }

    // Returns early for a `localId` that has no disk copy in `pendingUploads`.
    private fun upload(localId: String) {
        val prepared = pendingUploads[localId] ?: return
        viewModelScope.launch {
            // `getOrPut` hands a retry the same `mediaId` as the first attempt.
            val mediaId = mediaIds.getOrPut(localId) { newId() }
            val spec = MediaSpec(
                id = mediaId,
                kind = if (prepared.isVideo) "video" else "image",
                purpose = "progress",
                contentType = prepared.contentType,
                width = prepared.width,
                height = prepared.height,
                durationMs = prepared.durationMs,
            )
            // Both files go up in one call. Success deletes only `original`, and the thumb stays
            // on disk for the draft until `discardUpload`.
            when (val result = media.upload(spec, prepared.original, thumb = prepared.thumb)) {
                is ServerResult.Ok -> {
                    // 원본 사본은 더 필요 없어요.
                    prepared.original.delete()
                    // Does nothing if the editor was closed or the chip was removed meanwhile.
                    updateDraftMedia(localId) { draft ->
                        draft.copy(
                            mediaId = result.value.id,
                            state = DraftMediaState.Ready,
                            hasThumb = result.value.hasThumb,
                        )
                    }
                }
                is ServerResult.Err -> {
                    // 파일은 남겨요 — `retryUpload` 가 그대로 다시 올려요.
                    updateDraftMedia(localId) { it.copy(state = DraftMediaState.Failed) }
                    _messages.trySend(result.error.message)
                }
            }
        }
    }

    /** 디스크 사본을 치워요 — 미디어를 떼거나 편집기를 닫을 때. */
    private fun discardUpload(localId: String) {
        // Only media attached in this session has an entry here. Media reopened from a saved note
        // has none, so discarding it deletes nothing.
        val prepared = pendingUploads.remove(localId) ?: return
        prepared.original.delete()
        prepared.thumb?.delete()
    }

    // Runs when the ViewModel is cleared, covering disk copies an open editor never discarded.
    override fun onCleared() {
        // 닫히지 않은 편집기의 사본까지 치워요.
        pendingUploads.values.forEach {
            it.original.delete()
            it.thumb?.delete()
        }
        pendingUploads.clear()
    }

    // Rewrites the one matching chip. With no editor or no match, the state is returned unchanged.
    private fun updateDraftMedia(localId: String, change: (DraftMedia) -> DraftMedia) =
        _state.update {
            val editor = it.editor ?: return@update it
            it.copy(editor = editor.copy(
                media = editor.media.map { m -> if (m.localId == localId) change(m) else m },
            ))
        }

    /**
     * 노트를 저장해요 — 올리는 중이거나 올리지 못한 미디어가 있으면 막고, 검사를 통과하면
     * 올라간 mediaId 만 담아 보내요.
     */
    fun saveNote() {
        // Checks run in order: already saving, still uploading, failed media, then `validateNote`.
        // The first one that fails sets `error` and stops.
        val editor = _state.value.editor ?: return
        if (editor.saving) return
        // 아직 오르는 중이면 기다리게 해요.
        if (editor.uploading) {
            _state.update { it.copy(editor = editor.copy(
                error = "사진·영상을 올리는 중이에요. 잠시만 기다려 주세요."))
            }
            return
        }
        // 올리지 못한 미디어가 있으면 저장하지 않아요.
        if (editor.media.any { it.state == DraftMediaState.Failed }) {
            _state.update { it.copy(editor = editor.copy(
                error = "올리지 못한 사진·영상이 있어요. 다시 시도하거나 지워 주세요."))
            }
            return
        }
        val problem = CareLogic.validateNote(
            editor.practiced, editor.comments, editor.homework, editor.privateMemo,
            editor.media.size,
        )
        if (problem != null) {
            _state.update { it.copy(editor = editor.copy(error = problem)) }
            return
        }
        // `saving` is set before the launch, so a second tap returns at the guard above.
        _state.update { it.copy(editor = editor.copy(saving = true, error = null)) }
        // 새 노트는 draftId 를 id 로 써서 재시도가 같은 글을 가리키게 해요.
        val noteId = editor.noteId ?: editor.draftId.ifEmpty { newId() }
        val body = NoteDraftBody(
            id = noteId,
            version = editor.version,
            lessonDate = editor.lessonDate,
            practiced = editor.practiced,
            comments = editor.comments,
            homework = editor.homework,
            privateMemo = editor.privateMemo,
            visible = editor.visible,
            mediaIds = editor.media.mapNotNull { it.mediaId },
        )
        viewModelScope.launch {
            // `noteId` picks create or update. The update sends `editor.version` in the body.
            val result = if (editor.noteId == null) api.createNote(memberId, body) else api.updateNote(editor.noteId, body)
            when (result) {
                is ServerResult.Ok -> {
                    // The note from the server replaces any copy with the same id, and the list is
                    // sorted again.
                    _state.update { current -> current.copy(
                        editor = null,
                        progress = current.progress?.let { p ->
                            val notes = p.notes.filterNot { it.id == result.value.id } + result.value
                            p.copy(notes = CareLogic.sortNotes(notes))
                        },
                    )}
                    // Runs after the editor is set to null, using the snapshot taken before the
                    // save.
                    editor.media.forEach { discardUpload(it.localId) }
                }
                is ServerResult.Err -> {
                    // Restores from the snapshot taken at the start and clears `saving`, keeping
                    // the draft for another try.
                    _state.update { it.copy(editor = editor.copy(
                        saving = false,
                        error = result.error.message,
                    ))}
                }
            }
        }
    }

    /** 노트가 가진 버전으로 지워요. */
    fun deleteNote(note: ProNote) {
        viewModelScope.launch {
            // The note is removed locally only after the server confirms.
            when (val result = api.deleteNote(note.id, note.version)) {
                is ServerResult.Ok -> {
                    _state.update { c ->
                        c.copy(progress = c.progress?.let { p ->
                            p.copy(notes = p.notes.filterNot { it.id == note.id })
                        })
                    }
                    _messages.trySend("기록을 지웠어요.")
                }
                is ServerResult.Err -> {
                    // 버전이 어긋났으면 새로 받아요.
                    _messages.trySend(result.error.message)
                    // `refresh` reloads without the loading screen, so the current notes stay
                    // shown while newer versions arrive.
                    if (result.error.isVersionConflict) refresh()
                }
            }
        }
    }

    // ── 회원 정보 ───────────────────────────────────────────────────

    fun saveInfo(name: String, phone: String, notes: String) {
        // Guards against saving before any member has loaded and against a second save in flight.
        val member = _state.value.member ?: return
        if (_state.value.infoSaving) return
        // An invalid form sends only a message: no flag is set and nothing is sent.
        CareLogic.validateRegister(name, phone)?.let {
            _messages.trySend(it)
            return
        }
        _state.update { it.copy(infoSaving = true) }
        viewModelScope.launch {
            // The member version last loaded goes with the update. Unchanged fields go as null, and
            // the phone is compared and sent as digits. On a version conflict, the code below
            // reloads.
            when (val result = api.updateMember(
                memberId, member.version,
                name = name.trim().takeIf { it != member.name },
                phone = CareLogic.digits(phone).takeIf { it != member.phone.orEmpty() },
                notes = notes.takeIf { it != member.notes },
            )) {
                is ServerResult.Ok -> {
                    // The returned member replaces the one in `detail`, along with its newer
                    // version, so the next save sends that version.
                    _state.update { it.copy(infoSaving = false, detail = it.detail?.copy(member = result.value)) }
                    _messages.trySend("저장했어요.")
                }
                is ServerResult.Err -> {
                    _state.update { it.copy(infoSaving = false) }
                    _messages.trySend(result.error.message)
                    if (result.error.isVersionConflict) refresh()
                }
            }
        }
    }

    // ── 반납 ────────────────────────────────────────────────────────

    /** 회원을 내 목록에서 빼요. */
    fun release() {
        // `busy` blocks a second release until the first returns.
        if (_state.value.busy) return
        val member = _state.value.member ?: return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            when (val result = api.release(memberId, member.version)) {
                is ServerResult.Ok -> {
                    _state.update {
                        // `released` is only set in state. Acting on it is left to the observer.
                        it.copy(busy = false, released = true)
                    }
                    _messages.trySend("내 회원에서 뺐어요.")
                }
                is ServerResult.Err -> {
                    _state.update { it.copy(busy = false) }
                    _messages.trySend(result.error.message)
                }
            }
        }
    }

    /** 올라간 미디어의 파일을 받아요. 실패하면 null. */
    suspend fun file(mediaId: String, variant: String): File? =
        when (val result = media.file(mediaId, variant)) {
            is ServerResult.Ok -> result.value
            is ServerResult.Err -> null
        }
}
