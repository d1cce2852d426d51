package com.velnerio.feature.lesson.member

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.ids.RetryIds
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.BookFailure
import com.velnerio.feature.lesson.BookingLogic
import com.velnerio.feature.lesson.BookingStore
import com.velnerio.feature.lesson.LessonApi
import com.velnerio.feature.lesson.Slot
import com.velnerio.feature.lesson.Slots
import com.velnerio.feature.lesson.toFailure

import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * 회원 수업예약 탭. 슬롯은 서버에서 날짜 범위로 받아 상태에 쌓고, 내 예약은 저장소에 넣어요.
 */
class BookingTabViewModel(
    private val api: LessonApi,
    private val store: BookingStore,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    private val _state = MutableStateFlow(BookingTabState())
    val state: StateFlow<BookingTabState> = _state.asStateFlow()

    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    private var loadJob: Job? = null
    private var coveredThrough: LocalDate? = null
    private var mainProId: String? = null
    private val bookIds = RetryIds(newId)

    init {
        val today = SeoulTime.date(nowMillis())
        _state.update { it.copy(today = today, selectedDate = today) }
        load(initial = true)
    }

    /** 새로고침 — 이미 불러오는 중이면 겹치지 않아요. */
    fun refresh() = load(initial = false)

    /** 처음 조회처럼 다시 불러와요. 진행 중인 조회가 있어도 새로 시작해요. */
    fun retry() = load(initial = true)

    private fun load(initial: Boolean) {
        // Refresh is dropped while any load is still running; an initial load (retry) always
        // starts a new job.
        if (!initial && loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            val today = SeoulTime.date(nowMillis())
            _state.update {
                if (initial) it.copy(loading = true, failure = null, today = today)
                else it.copy(refreshing = true, today = today)
            }
            // Reloads at least today through today+13, or further if later days were already
            // fetched, so a refresh keeps the extended range.
            val horizon = maxOf(coveredThrough ?: SeoulTime.plusDays(today, 13), SeoulTime.plusDays(today, 13))
            // The main pro must be resolved first, because the slot queries pass mainProId.
            val error = resolveMainPro()
                ?: reloadSlots(from = today, through = horizon)
            if (error != null) {
                // Only these two reasons become a blocker screen; a blocker also clears any
                // failure.
                val blocker = if (error.reason == "no_member_profile" || error.reason == "no_main_pro") {
                    BookingBlocker(error.message)
                } else {
                    null
                }
                _state.update {
                    when {
                        blocker != null ->
                            it.copy(loading = false, failure = null, blocker = blocker, refreshing = false)
                        // A non-blank proName means slots were shown before, so a failed refresh
                        // keeps them and shows no failure.
                        !initial && it.proName.isNotBlank() ->
                            // 새로고침 실패면 방금까지 본 슬롯을 그대로 둬요
                            it.copy(loading = false, refreshing = false)
                        else -> it.copy(loading = false, failure = error.toFailure(), refreshing = false)
                    }
                }
                return@launch
            }
            loadMine()
            _state.update { it.copy(loading = false, failure = null, blocker = null, refreshing = false) }
            // A date selected while this load ran (e.g. opened with a date) may lie past it.
            val selected = _state.value.selectedDate
            if (coveredThrough.let { it != null && selected > it }) loadChunkFor(selected)
        }
    }

    private suspend fun resolveMainPro(): ServerError? = when (val me = api.myMainPro()) {
        is ServerResult.Err -> me.error
        is ServerResult.Ok -> {
            // A blank id counts as no main pro.
            val main = me.value.member?.mainPro?.id?.takeIf { it.isNotBlank() }
            when {
                me.value.member == null ->
                    blockerError("no_member_profile", "아직 회원 기록이 연결되지 않았어요. 가게에 말씀해 주세요.")
                main == null ->
                    blockerError("no_main_pro", "담당 프로님이 정해지면 예약하고 대화할 수 있어요.")
                else -> {
                    mainProId = main
                    null
                }
            }
        }
    }

    // Builds a 403 carrying a reason so load() routes it to the blocker branch.
    private fun blockerError(reason: String, message: String): ServerError =
        ServerError(ServerErrorCode.FORBIDDEN, message, 403, reason = reason)

    /** 서버 창(14일)씩 이어 받아요. 실패한 청크가 나오면 그 오류를 돌려줘요. */
    private suspend fun reloadSlots(from: LocalDate, through: LocalDate): ServerError? {
        var cursor = from
        while (cursor <= through) {
            // Chunks are at most 14 days and clipped to through, e.g. through = from+20 gives
            // from..from+13, then from+14..from+20.
            val chunkEnd = minOf(SeoulTime.plusDays(cursor, 13), through)
            when (val result = api.slots(cursor.toString(), chunkEnd.toString(), mainProId)) {
                is ServerResult.Ok -> {
                    // The first chunk replaces all slots and resets coveredThrough; later chunks
                    // merge into it.
                    applySlots(result.value, cursor == from, chunkEnd)
                    cursor = SeoulTime.plusDays(chunkEnd, 1)
                }
                is ServerResult.Err -> return result.error
            }
        }
        return null
    }

    private fun applySlots(slots: Slots, replace: Boolean, through: LocalDate) {
        // Slots are sorted by startAt per date; a date arriving again overwrites its earlier list.
        val chunk = slots.days.associate { it.date to it.slots.sortedBy { s -> s.startAt } }
        coveredThrough = if (replace) through else maxOf(coveredThrough ?: through, through)
        _state.update {
            it.copy(
                slotsByDate = if (replace) chunk else it.slotsByDate + chunk,
                proName = slots.proName.ifBlank { it.proName },
                lessonMinutes = slots.lessonMinutes,
                accepting = slots.accepting,
            )
        }
    }

    /** 내 예약(어제부터 61일 뒤까지)을 받아 저장소에 넣고, 다가오는 예약을 상태에 담아요. */
    private suspend fun loadMine() {
        val now = nowMillis()
        // Window runs from one day before now to 61 days after.
        val fetched = api.bookings("member", now - DAY_MILLIS, now + 61 * DAY_MILLIS)
        // On failure the store and upcoming keep their previous values.
        if (fetched is ServerResult.Ok) {
            store.putAll(fetched.value)
            _state.update { it.copy(mine = BookingLogic.upcoming(fetched.value, now)) }
        }
    }

    fun selectDate(date: LocalDate) {
        // The strip grows (up to 70 days) so a date picked from outside it is shown too.
        _state.update {
            val needed = (date.toEpochDays() - it.today.toEpochDays() + 1).toInt()
            it.copy(selectedDate = date, dayCount = maxOf(it.dayCount, minOf(needed, BookingTabState.MAX_DAYS)))
        }
        val covered = coveredThrough
        // Fetches only when the date lies past the covered range. Before the main pro is known
        // (or nothing is covered yet) the running load picks the date up when it ends.
        if (mainProId != null && covered != null && date > covered) loadChunkFor(date)
    }

    /** [날짜 더 보기]: 보이는 날을 14일 늘리고(최대 70일) 마지막 날까지 받아요. */
    fun extendDates() {
        val current = _state.value
        if (!current.canExtend) return
        // Grows by 14 up to 70, e.g. 63 becomes 70, and the last visible day is today + days - 1.
        val days = minOf(current.dayCount + 14, 70)
        _state.update { it.copy(dayCount = days) }
        loadChunkFor(SeoulTime.plusDays(current.today, days - 1))
    }

    /**
     * [date]까지 아직 받지 않은 날을 14일씩 이어 받아요. 받는 동안 slotsLoading을 켜 두고,
     * 실패하면 오류 메시지를 보내요.
     */
    private fun loadChunkFor(date: LocalDate) {
        viewModelScope.launch {
            val today = _state.value.today
            // Starts the day after coveredThrough so ranges never overlap.
            val start = coveredThrough?.let { SeoulTime.plusDays(it, 1) } ?: today
            if (date < start) return@launch
            _state.update { it.copy(slotsLoading = true) }
            var cursor = start
            while (cursor <= date) {
                // Chunks are not clipped to date, so coverage can run up to 13 days past it.
                val span = SeoulTime.plusDays(cursor, 13)
                when (val result = api.slots(cursor.toString(), span.toString(), mainProId)) {
                    is ServerResult.Ok -> {
                        applySlots(result.value, replace = false, through = span)
                        cursor = SeoulTime.plusDays(span, 1)
                    }
                    is ServerResult.Err -> {
                        _state.update { it.copy(slotsLoading = false) }
                        // trySend on a full buffered channel drops the message instead of
                        // suspending.
                        _messages.trySend(result.error.message)
                        return@launch
                    }
                }
            }
            _state.update { it.copy(slotsLoading = false) }
        }
    }

    /** 슬롯 선택 — 바로 예약하지 않고 pending에 담아 둬요. */
    fun pick(slot: Slot) {
        // Non-free slots and picks while not accepting are ignored.
        if (!slot.isFree || !_state.value.accepting) return
        _state.update { it.copy(pending = slot, note = "") }
    }

    fun setNote(text: String) = _state.update { it.copy(note = text.take(NOTE_MAX)) }

    fun dismissPick() {
        // The pick cannot be closed while its request is in flight.
        if (_state.value.submitting) return
        _state.update { it.copy(pending = null, note = "") }
    }

    /**
     * [예약 신청] — 요청 id는 슬롯 시각과 메모로 정해요. 성공하면 서버 본문을 저장소에 넣고 표를 다시 받아요.
     */
    fun submit() {
        val current = _state.value
        val slot = current.pending ?: return
        // submitting is set before launching, blocking a second tap.
        if (current.submitting) return
        _state.update { it.copy(submitting = true) }
        viewModelScope.launch {
            // The key depends on slot start and note; done(key) runs only after success.
            val key = bookIds.idFor(listOf(slot.startAt, current.note))
            when (val result = api.book(key, slot.startAt, current.note)) {
                is ServerResult.Ok -> {
                    bookIds.done(key)
                    store.put(result.value)
                    _state.update { it.copy(pending = null, note = "", submitting = false) }
                    _messages.trySend("신청했어요. 프로님이 수락하면 확정돼요.")
                    reloadAfterChange()
                }
                is ServerResult.Err -> {
                    val failure = BookingLogic.bookFailure(result.error)
                    // Any error clears pending but keeps the note.
                    _state.update { it.copy(pending = null, submitting = false) }
                    when (failure) {
                        // 이미 찼거나 닫힌 슬롯이면 표를 다시 받아요
                        is BookFailure.SlotTaken -> {
                            _messages.trySend(failure.message)
                            reloadAfterChange()
                        }
                        is BookFailure.SlotClosed -> {
                            // listOfNotNull drops the nearest-slot text when there is none.
                            _messages.trySend(listOfNotNull(failure.message, BookingLogic.nearestText(failure.nearest)).joinToString(" "))
                            reloadAfterChange()
                        }
                        is BookFailure.Limit -> _messages.trySend(failure.message)
                        // 회원 기록이 없으면 차단 화면으로 바꿔요
                        is BookFailure.NoProfile -> _state.update { it.copy(blocker = BookingBlocker(failure.message)) }
                        is BookFailure.Other -> _messages.trySend(failure.message)
                    }
                }
            }
        }
    }

    /** 변경 뒤엔 받아 둔 범위의 표와 내 예약을 서버에서 다시 받아요. */
    private suspend fun reloadAfterChange() {
        val today = SeoulTime.date(nowMillis())
        val horizon = coveredThrough ?: SeoulTime.plusDays(today, 13)
        // A failed reload is ignored here; the booking result is already reported.
        reloadSlots(from = today, through = horizon)
        // Read after the reload, so a date picked meanwhile stays; a selected date now in the past
        // moves to today.
        _state.update { current ->
            current.copy(
                today = today,
                selectedDate = if (current.selectedDate < today) today else current.selectedDate,
            )
        }
        loadMine()
    }

    companion object {
        /**
         * 86,400,000 ms.
         */
        private const val DAY_MILLIS = 24L * 3_600_000L
        const val NOTE_MAX = 200
    }
}
