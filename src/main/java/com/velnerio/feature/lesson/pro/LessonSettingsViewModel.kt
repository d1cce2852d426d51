/*
 * Keeps two copies of one pro's lesson settings: the last copy the server confirmed and a draft
 * that edits change. It also keeps a list of upcoming blocked times. load fetches the settings and
 * then the blocks inside one coroutine. Every draft edit goes through edit, which does nothing
 * while a save is running. save checks the hours locally, sends the draft and then replaces both
 * copies with the server's reply. Block changes go straight to the server, and every outcome is
 * reported through the one-shot messages channel.
 */
package com.velnerio.feature.lesson.pro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.ids.RetryIds
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.BookingLogic
import com.velnerio.feature.lesson.LessonApi
import com.velnerio.feature.lesson.LessonBlock
import com.velnerio.feature.lesson.LessonHour
import com.velnerio.feature.lesson.LessonSettings
import com.velnerio.feature.lesson.toFailure
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import java.util.UUID

// 레슨 설정 ViewModel — 편집은 draft만 바꾸고, save()가 성공해야 서버에 저장된 값이 된다.
// 편집으로 이미 잡힌 예약은 바꾸지 않는다(안내만).

class LessonSettingsViewModel(
    private val api: LessonApi,
    /** 설정을 다루는 프로의 id. */
    private val proId: String?,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    // addBlock asks for an id keyed by the block's start, end and reason, and calls done for it
    // only after the server accepts the create.
    private val blockIds = RetryIds(newId)
    private val _state = MutableStateFlow(LessonSettingsState())
    val state: StateFlow<LessonSettingsState> = _state.asStateFlow()

    // trySend never suspends, so a message is dropped if the buffer is full. receiveAsFlow hands
    // each message to only one collector.
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Starting a load clears any earlier settings failure. The block failure is tracked
            // separately in blocksFailure.
            _state.update { it.copy(loading = true, failure = null) }
            when (val r = api.settings(proId)) {
                is ServerResult.Ok -> _state.update {
                    // Both copies get the server value, so any unsaved draft edits are lost on
                    // reload.
                    it.copy(
                        loading = false, saved = r.value, draft = r.value,
                        hoursError = null,
                    )
                }
                is ServerResult.Err -> _state.update { it.copy(loading = false, failure = r.error.toFailure()) }
            }
            // Runs after both outcomes, so blocks still load when the settings request failed.
            loadBlocks()
        }
    }

    // 조회 범위: 하루 전~120일 뒤. 이미 끝난 막기는 뺀다.
    private suspend fun loadBlocks() {
        val now = nowMillis()
        // With now = 1000 days in millis, the window runs from day 999 to day 1120. Rows that
        // ended at or before now are dropped, and the rest are ordered by start.
        when (val r = api.blocks(proId, now - DAY_MILLIS, now + 120 * DAY_MILLIS)) {
            is ServerResult.Ok -> _state.update {
                it.copy(
                    blocks = r.value.filter { b -> b.endAt > now }.sortedBy { b -> b.startAt },
                    blocksFailure = null,
                )
            }
            is ServerResult.Err -> _state.update { it.copy(blocksFailure = r.error.toFailure()) }
        }
    }

    // ── 초안 편집 — 로컬 draft만 바뀐다 ──

    fun setLessonMinutes(value: Int) = edit { it.copy(lessonMinutes = value) }
    // None of these setters check the value; only hours are validated, and only in save.
    fun setCancelCutoff(value: Int) = edit { it.copy(cancelCutoffHours = value) }
    fun setMinLead(value: Int) = edit { it.copy(minLeadMinutes = value) }
    fun setWindowDays(value: Int) = edit { it.copy(windowDays = value) }
    fun setAccepting(value: Boolean) = edit { it.copy(accepting = value) }

    /** 평소시간 한 줄 추가 — 같은 요일 마지막 시간 한 시간 뒤에 4시간짜리. */
    fun addHours(weekday: Int) = edit { d ->
        val lastEnd = d.hours.filter { it.weekday == weekday }.maxByOrNull { it.endMin }?.endMin
        // For example, a last end of 1080 (18:00) gives start 1140 and end 1380. A last end of
        // 1410 starts right at 1410 (never before the last end) and ends at 1440.
        val start = if (lastEnd != null) (lastEnd + 60).coerceAtMost(23 * 60).coerceAtLeast(lastEnd) else 14 * 60
        // A weekday whose last row already ends at midnight has no room left, so nothing is added.
        if (start >= 24 * 60) return@edit d
        // With no earlier row, start is 840 and end is 1080. A start of 1380 is capped to end at
        // 1440.
        val end = (start + 240).coerceAtMost(24 * 60).let { if (it <= start) start + 30 else it }
        d.copy(
            hours = (d.hours + LessonHour(weekday, start, end.coerceAtMost(24 * 60)))
                .sortedWith(compareBy({ it.weekday }, { it.startMin })),
        )
    }

    // Every row equal to old is replaced. If none matches, the list is only re-sorted.
    fun updateHours(old: LessonHour, new: LessonHour) = edit { d ->
        d.copy(hours = d.hours.map { if (it == old) new else it }
            .sortedWith(compareBy({ it.weekday }, { it.startMin })))
    }

    // Removing an element from a Kotlin list drops just its first equal occurrence.
    fun removeHours(hour: LessonHour) = edit { d -> d.copy(hours = d.hours - hour) }

    /** 이 요일 설정을 다른 요일들로 복사 — 기존 그 요일 줄은 교체. */
    fun copyHours(fromWeekday: Int, toWeekdays: List<Int>) = edit { d ->
        val source = d.hours.filter { it.weekday == fromWeekday }
        // The source weekday's rows are kept even when it also appears in toWeekdays.
        val kept = d.hours.filter { it.weekday !in toWeekdays || it.weekday == fromWeekday }
        // Skipping the source day keeps its rows from being copied onto themselves. For example,
        // from 1 to [1, 3] keeps day 1 as it is and rebuilds only day 3.
        val copies = toWeekdays.filter { it != fromWeekday }
            .flatMap { day -> source.map { it.copy(weekday = day) } }
        d.copy(hours = (kept + copies).sortedWith(compareBy({ it.weekday }, { it.startMin })))
    }

    private fun edit(change: (LessonSettings) -> LessonSettings) {
        // Edits made during a save would be overwritten by the server's reply, so they are
        // ignored.
        if (_state.value.saving) return
        _state.update {
            val next = change(it.draft)
            // Any edit clears the hours error until the next save attempt.
            it.copy(draft = next, hoursError = null)
        }
    }

    /** 초안을 저장한다. 성공하면 saved와 draft가 서버가 돌려준 값으로 바뀐다. */
    fun save() {
        val s = _state.value
        // Returns silently when nothing changed or a save is already running.
        if (s.saving || !s.dirty) return
        // A non-null message means the hours failed validation. It is shown in hoursError and no
        // request is sent.
        BookingLogic.validateHours(s.draft.hours)?.let { message ->
            _state.update { it.copy(hoursError = message) }
            return
        }
        // saving is set before the coroutine starts, so a second save call right away returns at
        // the guard.
        _state.update { it.copy(saving = true, hoursError = null) }
        viewModelScope.launch {
            // Sends the draft snapshot s taken when save was called.
            when (val r = api.saveSettings(s.draft, proId)) {
                is ServerResult.Ok -> {
                    _state.update {
                        it.copy(
                            saving = false, saved = r.value, draft = r.value,
                        )
                    }
                    // 안내문 — 이미 잡힌 예약을 여기서 바꾸거나 취소하지 않는다는 약속.
                    _messages.trySend("저장했어요. 이미 잡힌 예약은 그대로예요.")
                }
                is ServerResult.Err -> {
                    _state.update { it.copy(saving = false) }
                    _messages.trySend(r.error.message)
                    // On other errors the draft stays as it is so the user can retry. A reload
                    // replaces the draft with the server's value.
                    if (r.error.isVersionConflict) load() // 버전 충돌이면 서버 값을 다시 불러온다
                }
            }
        }
    }

    // ── 막힌 시간 ──

    fun beginAddBlock() = _state.update { it.copy(addingBlock = true) }
    fun cancelAddBlock() = _state.update { it.copy(addingBlock = false) }

    /** 날짜를 통째로 막는다(그날 00:00~다음날 00:00). */
    fun addDayOff(date: LocalDate, reason: String?) {
        // The block runs from the date's start of day to the next date's start of day, both from
        // SeoulTime, rather than adding a fixed 24 hours.
        addBlock(
            startAt = SeoulTime.startOfDay(date),
            endAt = SeoulTime.startOfDay(SeoulTime.plusDays(date, 1)),
            reason = reason,
        )
    }

    /** 그날 일부 시간대를 막는다. */
    fun addTimeOff(date: LocalDate, startMin: Int, endMin: Int, reason: String?) {
        // Equal times are rejected too, for example 600 to 600.
        if (endMin <= startMin) {
            _messages.trySend("끝나는 시간이 시작보다 빨라요.")
            return
        }
        addBlock(SeoulTime.atMinutes(date, startMin), SeoulTime.atMinutes(date, endMin), reason)
    }

    private fun addBlock(startAt: Long, endAt: Long, reason: String?) {
        viewModelScope.launch {
            // A retry with identical values gives the same key.
            val id = blockIds.idFor(listOf(startAt, endAt, reason))
            when (val r = api.createBlock(id, startAt, endAt, reason)) {
                is ServerResult.Ok -> {
                    blockIds.done(id)
                    // The add form closes only on success and stays open after an error.
                    _state.update { it.copy(addingBlock = false) }
                    // Overlapping bookings are counted but left as they are.
                    val conflicts = r.value.conflicts.size
                    _messages.trySend(
                        if (conflicts > 0) "쉬는 시간을 넣었어요. 겹치는 예약 ${conflicts}건은 그대로예요. 하나씩 취소해 주세요."
                        else "쉬는 시간을 넣었어요."
                    )
                    // Reloads so the new block goes through the same window filter and sort as the
                    // others.
                    loadBlocks()
                }
                is ServerResult.Err -> _messages.trySend(r.error.message)
            }
        }
    }

    fun removeBlock(block: LessonBlock) {
        viewModelScope.launch {
            // On success the block is removed locally by id without a reload.
            when (val r = api.deleteBlock(block.id)) {
                is ServerResult.Ok ->
                    _state.update { it.copy(blocks = it.blocks.filter { b -> b.id != block.id }) }
                is ServerResult.Err -> _messages.trySend(r.error.message)
            }
        }
    }

    private companion object {
        /**
         * 24 × 60 × 60 × 1000 milliseconds.
         */
        const val DAY_MILLIS = 86_400_000L
    }
}
