package com.velnerio.feature.lesson

import com.velnerio.core.server.ServerResult
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The pro's home data, loaded from [LessonApi.proHome] and mirrored into [BookingStore].
 *
 *  - [refresh] reloads the home, skipping calls closer than [MIN_GAP_MILLIS] unless forced.
 *  - [onServerChange] turns a *new* server signal into one forced refresh; a repeated signal
 *    is ignored.
 *  - [accept] / [decline] answer a booking, one at a time: while `busyId` is set, further
 *    answers are ignored.
 *
 * [generation] drops any result that lands after a [reset].
 */
public class ProHomeRepository(
    private val api: LessonApi,
    private val store: BookingStore,
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    private val _state = MutableStateFlow(ProHomeState())
    public val state: StateFlow<ProHomeState> = _state.asStateFlow()

    private val generation = AtomicInteger()

    /** The last server signal that triggered a refresh. */
    @Volatile
    private var handledSignal: Int? = null

    @Volatile
    private var loadedAt = 0L

    /** Refreshes once per new signal value. */
    public fun onServerChange(signal: Int) {
        if (handledSignal == signal) return
        handledSignal = signal
        refresh(force = true)
    }

    /**
     * Reloads the home from the server. Without [force], a call within [MIN_GAP_MILLIS] of the
     * previous one is skipped.
     */
    public fun refresh(force: Boolean = false) {
        val now = nowMillis()
        if (!force && now - loadedAt < MIN_GAP_MILLIS) return
        // Stamped when the request starts, not on success, so a failing call still blocks unforced
        // refreshes for the gap. Example: loadedAt 10_000, now 13_000 gives 3_000 < 5_000,
        // skipped.
        loadedAt = now
        // Captured before launching, so any reset between now and the reply is detected.
        val asked = generation.get()
        scope.launch {
            when (val result = api.proHome()) {
                is ServerResult.Ok -> {
                    // Checked after the call returns, so a reset made while the request was in
                    // flight discards this result instead of refilling the fresh state.
                    if (generation.get() != asked) return@launch
                    store.putAll(result.value.today + result.value.pendingRequests)
                    _state.update {
                        it.copy(loading = false, failure = null, home = result.value)
                    }
                }
                is ServerResult.Err -> {
                    if (generation.get() != asked) return@launch
                    _state.update {
                        // A failure is shown only while still loading; once a home is shown, a
                        // failed refresh keeps it and changes nothing.
                        if (it.loading) it.copy(loading = false, failure = result.error.toFailure())
                        else it
                    }
                }
            }
        }
    }

    /** The loading view's retry button: back to loading and fetch again. */
    public fun retry() {
        _state.update { it.copy(loading = true, failure = null) }
        // Forced so the gap cannot swallow a retry.
        refresh(force = true)
    }

    /** Drops all state and ignores any result still in flight. */
    public fun reset() {
        generation.incrementAndGet()
        // Cleared so the same signal after a reset triggers a refresh again.
        handledSignal = null
        // Zero lets the next unforced refresh run at once.
        loadedAt = 0L
        _state.value = ProHomeState()
    }

    // -- The answers: accept / decline. --------------------------------

    /**
     * Accepts or declines a booking. A successful answer stores the returned booking and
     * refreshes the home.
     */
    public fun accept(booking: Booking) {
        answer(booking) { api.accept(booking.id, booking.version) }
    }

    public fun decline(booking: Booking, reason: String?) {
        answer(booking) { api.decline(booking.id, booking.version, reason) }
    }

    private fun answer(booking: Booking, call: suspend () -> ServerResult<Booking>) {
        // One answer at a time: ignored while another is in flight.
        if (_state.value.busyId != null) return
        // busyId is set before launching, so a second answer arriving before the call completes is
        // ignored.
        _state.update { it.copy(busyId = booking.id, message = null) }
        val asked = generation.get()
        scope.launch {
            when (val result = call()) {
                is ServerResult.Ok -> {
                    // No busyId cleanup is needed here: reset already replaced the state with
                    // busyId null.
                    if (generation.get() != asked) return@launch
                    store.put(result.value)
                    _state.update { it.copy(busyId = null) }
                    refresh(force = true)
                }
                is ServerResult.Err -> {
                    if (generation.get() != asked) return@launch
                    _state.update { it.copy(busyId = null, message = result.error.message) }
                    // The local copy is stale: reload it from the server.
                    if (result.error.isVersionConflict || result.error.reason == "bad_status") {
                        refresh(force = true)
                    }
                }
            }
        }
    }

    /** Dismisses the answer failure message. */
    public fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    private companion object {
        /** Minimum time between two unforced refreshes. */
        const val MIN_GAP_MILLIS = 5_000L
    }
}
