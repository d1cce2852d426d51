package com.velnerio.app.shell

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.get
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.components.FlexFailure

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 외곽 셸 상태 홀더.
 * 설정을 네트워크에서 받아 캐시에 남기고, 다음 실행은 캐시로 먼저 보여 준 뒤 네트워크로 덮어 쓴다.
 * 뱃지는 [pollBadges]로 받아 온다.
 * @param scope 작업을 띄우는 수명.
 */
class ShellController(
    private val server: ServerClient,
    private val store: ShellStore,
    private val scope: CoroutineScope,
    private val userId: String,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    private val _state = MutableStateFlow<ShellState>(ShellState.Loading)
    val state: StateFlow<ShellState> = _state.asStateFlow()
    private val _badges = MutableStateFlow(Badges.None)
    val badges: StateFlow<Badges> = _badges.asStateFlow()
    private val _refreshSignal = MutableStateFlow(0)
    val refreshSignal: StateFlow<Int> = _refreshSignal.asStateFlow()

    // 저장된 모드·본 시각은 start()가 읽어 채운다.
    private var savedMode: String? = null
    private var bookingSeenAt = 0L

    // 뱃지 이동 판정의 기준이 되는 마지막 성공 응답.
    private var lastPolled: Badges? = null
    private val seenAtReady = CompletableDeferred<Unit>()
    @Volatile private var started = false

    // 재조회를 직렬화한다. 진행 중에 들어온 요청은 refreshAgain으로 표시해 끝난 뒤 한 번 더 돈다.
    private var refreshJob: Job? = null

    @Volatile private var refreshAgain = false

    /** 저장된 모드·본 시각·캐시된 설정을 읽어 보여 준 뒤 네트워크에서 설정을 받는다. */
    fun start() {
        started = true
        // Cancels any refresh in flight, because fetchQueued runs again below.
        refreshJob?.cancel()
        refreshJob = scope.launch {
            try {
                savedMode = store.mode(userId)
                bookingSeenAt = store.bookingSeenAt(userId)
                if (bookingSeenAt <= 0L) {
                    // 본 시각이 없으면 지금을 기준으로 삼아 저장한다. 저장 실패는 무시한다.
                    bookingSeenAt = nowMillis()
                    runCatching { store.saveBookingSeenAt(userId, bookingSeenAt) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 읽기가 실패하면 기본값을 그대로 쓴다.
            } finally {
                // 읽기가 실패해도 pollBadges가 계속 기다리지 않도록 완료시킨다.
                seenAtReady.complete(Unit)
            }
            // A missing or unparsable cache shows nothing and leaves the state at Loading until
            // fetch.
            store.config(userId)?.let { json -> ShellLogic.parseConfig(json)?.let(::show) }
            fetchQueued()
        }
    }

    /** 설정을 다시 받는다. */
    fun refresh() {
        // 진행 중이면 끝난 뒤 한 번 더 돌게 한다.
        if (refreshJob?.isActive == true) {
            refreshAgain = true
            return
        }
        refreshJob = scope.launch { fetchQueued() }
    }

    /** 받는 동안 refreshAgain이 세워지면 다시 받는다. */
    private suspend fun fetchQueued() {
        do {
            // The flag is cleared before fetching, so a refresh() during this fetch runs one more
            // loop.
            refreshAgain = false
            fetch()
        } while (refreshAgain)
    }

    private suspend fun fetch() {
        when (val result = server.request("GET", "/me/config", decode = { it })) {
            is ServerResult.Ok -> {
                // 파싱이 안 되면 폴백 설정을 쓴다. 캐시 저장 실패는 무시한다.
                val config = ShellLogic.parseConfig(result.value) ?: ShellLogic.fallbackConfig()
                // The raw text is cached even when parsing failed. On the next start it parses to
                // null, so nothing shows from the cache.
                runCatching { store.saveConfig(userId, result.value) }
                show(config)
            }
            is ServerResult.Err -> {
                // 있는 화면을 이 때문에 비우지 않는다. 처음부터 없을 때만 실패 화면이다.
                if (_state.value !is ShellState.Ready) _state.value = ShellState.Failed(failureOf(result.error))
            }
        }
    }

    private fun show(config: ShellConfig) {
        // 활성 모드가 없으면 보여 주지 않는다.
        val mode = ShellLogic.activeMode(config, savedMode) ?: return
        _state.value = ShellState.Ready(config, mode)
    }

    /** 모드를 바꾸고 저장한다. 없는 키나 이미 고른 모드면 무시한다. */
    fun selectMode(key: String) {
        val ready = _state.value as? ShellState.Ready ?: return
        val target = ready.modes.firstOrNull { it.key == key } ?: return
        if (target.key == ready.mode.key) return
        // Kept in memory so a later fetch's show() picks this mode through activeMode.
        savedMode = key
        _state.value = ready.copy(mode = target)
        scope.launch { runCatching { store.saveMode(userId, key) } }
    }

    /** 본 시각을 기준으로 뱃지를 받아 오고, 움직였으면 새로고침 신호를 올린다. */
    suspend fun pollBadges() {
        // start()가 기준 시각을 읽을 때까지 기다린다.
        if (started) seenAtReady.await()
        // Before start() runs, this sends the initial zero; after start(), it uses the time
        // start() read or saved.
        val params = mapOf("seenAt" to ShellLogic.seenAtOrZero(bookingSeenAt).toString())
        when (val result = server.get<Badges>("/me/badges", params)) {
            is ServerResult.Ok -> {
                // Taken before overwriting, so badgesMoved compares against the last success. It
                // gets null on the first poll.
                val previous = lastPolled
                lastPolled = result.value
                _badges.value = result.value
                if (ShellLogic.badgesMoved(previous, result.value)) _refreshSignal.update { it + 1 }
            }
            is ServerResult.Err -> Unit // 실패한 응답은 무시한다.
        }
    }

    /** 새로고침 신호를 올리고 뱃지를 다시 받는다. */
    fun requestRefresh() {
        // Raised at once. A poll that sees moved badges raises it again.
        _refreshSignal.update { it + 1 }
        scope.launch { pollBadges() }
    }

    /** 예약을 연 시각을 본 시각으로 삼고 해당 뱃지를 비운다. */
    fun onBookingOpened() {
        // Read once so memory and store get the same value.
        val now = nowMillis()
        bookingSeenAt = now
        _badges.update { it.copy(lessonChanges = 0) }
        // Clearing the baseline too means the next poll is compared with the cleared count, not
        // the old one.
        lastPolled = lastPolled?.copy(lessonChanges = 0)
        scope.launch { runCatching { store.saveBookingSeenAt(userId, now) } }
    }

    fun badgesChanged() {
        scope.launch { pollBadges() }
    }

    companion object {
        /** 서버 오류를 화면 실패로 바꾼다. 네트워크 오류인지 함께 싣는다. */
        fun failureOf(error: ServerError) =
            FlexFailure(error.message, error.code == ServerErrorCode.NETWORK)
    }
}
