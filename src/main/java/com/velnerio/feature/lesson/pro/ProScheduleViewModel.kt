package com.velnerio.feature.lesson.pro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.Booking
import com.velnerio.feature.lesson.BookingLogic
import com.velnerio.feature.lesson.BookingStatus
import com.velnerio.feature.lesson.BookingStore
import com.velnerio.feature.lesson.LessonApi
import com.velnerio.feature.lesson.toFailure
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
 * 프로의 레슨 일정. 보이는 한 주의 예약과 아직 답하지 않은 신청을 불러와 저장소에 넣는다.
 * [proId]가 null이면 로그인한 프로 본인, 아니면 관리자가 보는 그 프로의 일정이다.
 */
class ProScheduleViewModel(
    private val api: LessonApi,
    private val store: BookingStore,
    private val proId: String?,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    private val _state = MutableStateFlow(ProScheduleState())
    val state: StateFlow<ProScheduleState> = _state.asStateFlow()

    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    private var loadJob: Job? = null

    init {
        val now = nowMillis()
        val today = SeoulTime.date(now)
        _state.update {
            it.copy(today = today, weekStart = SeoulTime.weekStart(today), selectedDate = today, now = now)
        }
        load(initial = true)
    }

    /** 새로고침 — 이미 불러오는 중이면 겹치지 않는다. */
    fun refresh() = load(initial = false)

    /** 실패 화면의 다시 시도 — 처음 조회처럼 다시 불러온다. */
    fun retry() = load(initial = true)

    /** [restart] drops a load in flight (another week was chosen); a plain refresh never overlaps. */
    private fun load(initial: Boolean, restart: Boolean = initial) {
        if (!restart && loadJob?.isActive == true) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val now = nowMillis()
            _state.update {
                if (initial) it.copy(loading = true, failure = null, today = SeoulTime.date(now), now = now)
                else it.copy(refreshing = true, today = SeoulTime.date(now), now = now)
            }
            val weekStart = _state.value.weekStart
            val from = SeoulTime.startOfDay(weekStart)
            val to = SeoulTime.startOfDay(SeoulTime.plusDays(weekStart, 7))
            val week = api.bookings(ROLE, from, to, proId)
            val requests = api.bookings(ROLE, now - DAY_MILLIS, now + REQUEST_DAYS * DAY_MILLIS, proId, BookingStatus.REQUESTED)
            val error = (week as? ServerResult.Err)?.error ?: (requests as? ServerResult.Err)?.error
            if (error != null) {
                _state.update {
                    if (initial || it.failure != null) it.copy(loading = false, refreshing = false, failure = error.toFailure())
                    else it.copy(loading = false, refreshing = false)
                }
                return@launch
            }
            val weekItems = (week as ServerResult.Ok).value
            val requestItems = (requests as ServerResult.Ok).value
            // Admin views are marked so the booking detail opens in the admin view.
            store.putAll(weekItems + requestItems, admin = proId != null)
            _state.update {
                it.copy(
                    loading = false, refreshing = false, failure = null,
                    weekBookings = weekItems,
                    requests = requestItems.filter { b -> b.status == BookingStatus.REQUESTED }.sortedBy { b -> b.startAt },
                )
            }
        }
    }

    /** 주를 [delta]만큼 옮긴다. 선택한 요일은 그대로 둔다. */
    fun moveWeek(delta: Int) {
        val s = _state.value
        val start = SeoulTime.plusDays(s.weekStart, 7 * delta)
        val offset = SeoulTime.weekdayNumber(s.selectedDate) - 1
        _state.update { it.copy(weekStart = start, selectedDate = SeoulTime.plusDays(start, offset), weekBookings = emptyList()) }
        load(initial = false, restart = true)
    }

    /** 날짜를 고른다. 다른 주의 날이면 그 주를 불러온다. */
    fun selectDate(date: LocalDate) {
        val start = SeoulTime.weekStart(date)
        val moved = start != _state.value.weekStart
        _state.update {
            if (moved) it.copy(weekStart = start, selectedDate = date, weekBookings = emptyList())
            else it.copy(selectedDate = date)
        }
        if (moved) load(initial = false, restart = true)
    }

    /** 오늘로 돌아간다. */
    fun goToday() = selectDate(SeoulTime.date(nowMillis()))

    fun accept(booking: Booking) {
        answer(booking, "수락했어요.") { api.accept(booking.id, booking.version) }
    }

    fun decline(booking: Booking, reason: String?) {
        answer(booking, "거절했어요.") { api.decline(booking.id, booking.version, reason) }
    }

    /** 끝난 레슨을 완료로 표시한다. */
    fun markDone(booking: Booking) {
        answer(booking, "완료로 표시했어요.") { api.complete(booking.id, booking.version, BookingStatus.DONE) }
    }

    private fun answer(booking: Booking, done: String, call: suspend () -> ServerResult<Booking>) {
        // One answer at a time.
        if (_state.value.busyId != null) return
        _state.update { it.copy(busyId = booking.id) }
        viewModelScope.launch {
            when (val result = call()) {
                is ServerResult.Ok -> {
                    val updated = result.value
                    store.put(updated)
                    _state.update { s ->
                        s.copy(
                            busyId = null,
                            weekBookings = s.weekBookings.map { if (it.id == updated.id) updated else it },
                            requests = s.requests.filter { it.id != updated.id },
                        )
                    }
                    _messages.trySend(done)
                    // A load begun before the answer would bring the old status back: start afresh.
                    load(initial = false, restart = true)
                }
                is ServerResult.Err -> {
                    _state.update { it.copy(busyId = null) }
                    _messages.trySend(result.error.message)
                    if (result.error.isStale()) load(initial = false)
                }
            }
        }
    }

    private fun ServerError.isStale(): Boolean = isVersionConflict || reason == "bad_status"

    /** 확정된 채로 끝나 결과 표시가 필요한 예약인지. */
    fun needsMark(booking: Booking): Boolean = BookingLogic.needsMark(booking, nowMillis())

    /** 결과 표시가 필요한 예약이 먼저 오도록 하는 정렬 키. */
    fun sortKey(booking: Booking): Int = if (needsMark(booking)) 0 else 1

    /** 직접 예약 시트가 넣은 예약을 반영한다. */
    fun onBookingAdded(booking: Booking) {
        store.put(booking)
        _messages.trySend("예약을 넣었어요.")
        selectDate(SeoulTime.date(booking.startAt))
        load(initial = false)
    }

    private companion object {
        const val ROLE = "pro"
        const val DAY_MILLIS = 86_400_000L
        /** 답을 기다리는 신청을 찾는 범위(일). */
        const val REQUEST_DAYS = 70L
    }
}
