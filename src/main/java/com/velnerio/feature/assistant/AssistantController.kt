package com.velnerio.feature.assistant

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.ui.title
import com.velnerio.core.ai.ui.userMessage
import com.velnerio.core.server.ServerClient
import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.feature.assistant.screen.ComposeRootRegistry
import com.velnerio.feature.assistant.screen.ComposeScreenDriver
import com.velnerio.feature.assistant.screen.ScreenHost
import com.velnerio.feature.assistant.screen.ScreenHostSlot
import com.velnerio.feature.assistant.screen.ScreenTools
import com.velnerio.feature.assistant.server.ServerAssistantEngine
import com.velnerio.feature.assistant.server.serverClientAssistantApi
import com.velnerio.feature.assistant.ui.VoiceAskDefaults
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * AiError → 어시스턴트 오류 단계.
 *  • 계정·키 문제는 AiAccount
 *  • 다시 시도하면 풀릴 수 있는 문제는 AiRetryable
 *  • 서버 거절은 전면 차단이면 ServerAi, 아니면 AiRetryable
 */
internal fun aiErrorPhase(error: AiError, question: String?): AssistantPhase.Error = when (error) {
    is AiError.NotLoggedIn ->
        AssistantPhase.Error(
            AssistantErrorKind.AiAccount,
            "AI 계정이 연결되지 않았어요",
            "말로 찾기는 Claude 또는 GPT API 키로 로그인하면 쓸 수 있어요.",
            question,
        )
    is AiError.InvalidKey ->
        AssistantPhase.Error(
            AssistantErrorKind.AiAccount,
            "${error.provider.displayName} API 키를 확인해 주세요",
            "키가 잘못됐거나 만료됐을 수 있어요. AI 계정에서 다시 로그인해 주세요.",
            question,
        )
    is AiError.InsufficientCredit ->
        AssistantPhase.Error(
            AssistantErrorKind.AiAccount,
            "${error.provider.displayName} API 사용량이 모두 소진됐어요",
            "크레딧을 충전하거나 다른 AI로 바꾼 뒤 다시 물어봐 주세요.",
            question,
        )
    is AiError.ModelUnavailable ->
        AssistantPhase.Error(
            AssistantErrorKind.AiAccount,
            "지금은 AI가 답할 수 없어요",
            "잠시 후 다시 물어봐 주세요. 계속되면 AI 계정에서 키를 확인해 주세요.",
            question,
        )
    is AiError.PermissionDenied ->
        AssistantPhase.Error(
            AssistantErrorKind.AiAccount, "이 API 키로는 사용할 수 없어요",
            "AI 계정에서 키 설정을 확인해 주세요.", question,
        )
    // 재시도형.
    is AiError.Network ->
        AssistantPhase.Error(
            AssistantErrorKind.AiRetryable,
            "인터넷 연결을 확인해 주세요",
            "Wi-Fi나 모바일 데이터를 확인한 뒤 다시 시도해 주세요.",
            question,
        )
    is AiError.Overloaded ->
        AssistantPhase.Error(
            AssistantErrorKind.AiRetryable,
            "${error.provider?.displayName ?: "AI"} 서버가 혼잡해요",
            "잠시 후 다시 시도해 주세요.",
            question,
        )
    is AiError.RateLimited ->
        AssistantPhase.Error(
            AssistantErrorKind.AiRetryable,
            "요청이 잠시 많아요",
            "잠시 후 다시 시도해 주세요.",
            question,
        )
    is AiError.BadResponse, is AiError.Refused, is AiError.Unknown, is AiError.ImageProblem ->
        AssistantPhase.Error(
            AssistantErrorKind.AiRetryable,
            "답을 정리하지 못했어요",
            "다시 시도하거나 조금 다르게 물어봐 주세요.",
            question,
        )
    // 서버 거절 — 문구는 AiError 쪽 title/userMessage 를 쓴다.
    is AiError.ServerRefused ->
        AssistantPhase.Error(
            if (error.reason.blocksAll) AssistantErrorKind.ServerAi else AssistantErrorKind.AiRetryable,
            error.title(),
            error.userMessage(),
            question,
        )
}

/**
 * Voice entry + the assistant's presence. Owns the recognizer, the sheet
 * state, and the bridge from a delivered [AssistantAnswer] to navigation:
 * the answer text appears, and a beat later the screen it refers to opens.
 */
class AssistantController internal constructor(
    private val engine: AssistantBrain,
    private val prefs: AssistantPrefs,
    private val speechFactory: () -> SpeechInput,
    private val speakerFactory: () -> AnswerSpeaker,
    /** Live check — the user may have granted the mic elsewhere. */
    private val hasMicPermission: () -> Boolean,
    /** The account problem, if any. Computed per call, before listening
     *  and before asking. */
    private val accountProblem: () -> AiError? = { null },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val showDelayMillis: Long = SHOW_DELAY_MILLIS.toLong(),
    private val minStepMillis: Long = MIN_STEP_MILLIS,
    private val screenHosts: ScreenHostSlot = ScreenHostSlot(),
    examples: List<String> = VoiceAskDefaults.examples,
) {
    // An empty list falls back to the default examples, so the sheet always has some to show.
    private val _state = MutableStateFlow(
        AssistantUiState(examples = examples.ifEmpty { VoiceAskDefaults.examples }),
    )
    val state: StateFlow<AssistantUiState> = _state.asStateFlow()

    /** BUFFERED: an open request can be produced before the host collects
     *  it, and every emit is a non-suspending `trySend`. */
    private val navChannel = Channel<AssistantNavEvent>(capacity = Channel.BUFFERED)
    val navEvents: Flow<AssistantNavEvent> = navChannel.receiveAsFlow()

    private var speech: SpeechInput? = null

    /** Created lazily and reused across spoken answers. */
    private var speaker: AnswerSpeaker? = null
    private var listenSession = 0
    private var stopFallbackJob: Job? = null
    /** Consecutive NoMatch hits across this session. */
    private var noMatchStreak = 0
    private var demoJob: Job? = null
    /** The engine's multi-turn memory: on across "다시 물어보기", off on a
     *  fresh listen. */
    private var continuing = false
    /** True once a question produced an answer this session — the gate
     *  between "다시 물어보기" (continue) and a fresh listen. */
    private var conversationOpen = false

    /** Monotonic question id: the guard against a slow old question
     *  overwriting the one now on screen. */
    private val questionSeq = AtomicLong()
    private var questionJob: Job? = null
    private var showJob: Job? = null

    /**
     * Whether the host is started. While it is stopped nothing is spoken,
     * and an answer's screen-open is parked in [pendingShow].
     */
    private var hostStarted = true

    init {
        // Keeps speakEnabled in the state in step with the stored preference for the controller's
        // lifetime.
        scope.launch {
            prefs.speakEnabled.collect { enabled -> _state.update { it.copy(speakEnabled = enabled) } }
        }
    }

    /**
     * An answer's screen-open parked while the host is stopped, keyed by
     * the answer id; fired again by [onHostStarted].
     */
    private var pendingShow: Pair<Long, AssistantShow>? = null

    /** A saved write held while its question job still runs, so [close]
     *  can show it instead of closing. */
    private var savedWrite: Pair<Long, AssistantAnswer>? = null

    /** The answer whose undo or confirm is being held open; a touch behind
     *  the sheet does not close it. */
    private var undoHoldAnswerId: Long? = null
    /** Expires [undoHoldAnswerId] after [UNDO_HOLD_MILLIS]. */
    private var undoHoldJob: Job? = null

    val screens: List<AssistantScreen>
        get() = engine.screens

    val canOperateScreen: Boolean
        get() = engine.canOperateScreen

    val serverMode: Boolean
        get() = engine is ServerAssistantEngine

    fun attachScreenHost(host: ScreenHost) {
        screenHosts.attach(host)
    }

    fun detachScreenHost(host: ScreenHost) {
        screenHosts.detach(host)
    }

    // ── question flow ────────────────────────────────────────────

    fun startListening() = listen(continueConversation = false)

    /** 다시 물어보기 — follow-ups get the conversation's memory. */
    fun listenAgain() = listen(continueConversation = true)

    /**
     * "다시 물어보기" that remembers how the last question was asked: a typed
     * question reopens the keyboard, a spoken one listens again.
     */
    fun askAgain() = if (_state.value.lastInputTyped) typeAgain() else listenAgain()

    /** Like [listenAgain], but continues the conversation on the keyboard. */
    fun typeAgain() {
        cancelWork()
        cancelListening()
        stopSpeaking()
        beginQuestion(continueConversation = true)
        _state.update { it.copy(phase = AssistantPhase.Typing(), collapsed = false, permissionRequestPending = false) }
    }

    private fun listen(continueConversation: Boolean) {
        cancelWork()
        cancelListening()
        stopSpeaking()
        beginQuestion(continueConversation)
        // A session that can't be answered must not start listening.
        accountProblem()?.let { showPhase(aiErrorPhase(it, null)); return }

        if (!hasMicPermission()) {
            // Wait for the permission prompt; the bar asks for it.
            _state.update {
                it.copy(
                    phase = AssistantPhase.Listening(waitingForPermission = true),
                    collapsed = false,
                    permissionRequestPending = true,
                )
            }
            return
        }
        beginRecognition()
    }

    /** The permission prompt was launched. */
    fun onMicPermissionRequested() {
        _state.update { it.copy(permissionRequestPending = false) }
    }

    fun onMicPermissionResult(granted: Boolean) {
        val phase = _state.value.phase
        // The bar is released whatever the result. The phase changes only if it is still waiting
        // for this permission.
        _state.update { it.copy(permissionRequestPending = false) }
        if (phase !is AssistantPhase.Listening || !phase.waitingForPermission) return
        if (granted) beginRecognition() else showPhase(micPermissionPhase())
    }

    /**
     * The user is done talking. Ask the recognizer to finalize what it
     * heard; the watchdog guarantees the button can't hang on a recognizer
     * that never calls back: no verdict within [STOP_FALLBACK_MILLIS] →
     * answer the partial if there is one, else fall back to the no-match
     * retry.
     */
    fun stopListening() {
        // Only an active recognition can be stopped. While the permission prompt is pending there
        // is no recognizer to finalize.
        val listening = _state.value.phase as? AssistantPhase.Listening ?: return
        if (listening.waitingForPermission) return
        speech?.stop()
        val session = listenSession
        stopFallbackJob?.cancel()
        stopFallbackJob =
            scope.launch {
                delay(STOP_FALLBACK_MILLIS)
                val stillListening = _state.value.phase as? AssistantPhase.Listening ?: return@launch
                // A stop followed by a new listen must not let this watchdog act on the new
                // session.
                if (session != listenSession) return@launch // fresh verdict already
                cancelListening()
                // No verdict in time: a non-blank partial is asked as if final, otherwise this
                // counts as a no-match.
                if (stillListening.partial.isNotBlank()) {
                    submitText(stillListening.partial)
                } else {
                    onSpeechError(SpeechError.NoMatch)
                }
            }
    }

    private fun beginRecognition() {
        _state.update { it.copy(phase = AssistantPhase.Listening(), collapsed = false, permissionRequestPending = false) }
        // The recognizer is created on first use and reused until close() releases it.
        val recognizer = speech ?: speechFactory().also { speech = it }
        // Each recognition gets a fresh session number. Callbacks compare against it, so a
        // cancelled or errored recognizer that still calls back is ignored.
        val session = ++listenSession
        recognizer.start(
            object : SpeechInput.Listener {
                override fun onPartial(text: String) {
                    if (session == listenSession) updateListening { it.copy(partial = text) }
                }

                override fun onLevel(level: Float) {
                    if (session == listenSession) updateListening { it.copy(level = level) }
                }

                override fun onFinal(text: String) {
                    if (session != listenSession) return
                    noMatchStreak = 0
                    submitText(text)
                }

                override fun onError(error: SpeechError) {
                    if (session == listenSession) onSpeechError(error)
                }
            },
        )
    }

    private fun updateListening(transform: (AssistantPhase.Listening) -> AssistantPhase.Listening) {
        _state.update {
            val phase = it.phase
            if (phase !is AssistantPhase.Listening) it else it.copy(phase = transform(phase))
        }
    }

    private fun onSpeechError(error: SpeechError) {
        stopFallbackJob?.cancel()
        // Bumped before the phase is shown, so a late onResult from this recognizer cannot submit
        // a question over the error.
        listenSession++ // invalidate callbacks of this session
        val phase =
            when (error) {
                SpeechError.Permission -> micPermissionPhase()
                SpeechError.Unavailable ->
                    AssistantPhase.Error(
                        kind = AssistantErrorKind.SpeechUnavailable,
                        title = "음성 인식을 쓸 수 없어요",
                        message = "이 휴대폰에서는 한국어 음성 인식을 쓸 수 없어요. 키보드로 입력해 주세요.",
                    )
                SpeechError.Network ->
                    AssistantPhase.Error(
                        kind = AssistantErrorKind.SpeechNetwork,
                        title = "인터넷 연결을 확인해 주세요",
                        message = "음성 인식에 인터넷이 필요해요. 연결을 확인한 뒤 다시 말해 주세요.",
                    )
                SpeechError.Other ->
                    AssistantPhase.Error(
                        kind = AssistantErrorKind.SpeechOther,
                        title = "음성 인식에 문제가 생겼어요",
                        message = "잠시 후 다시 말해 주세요.",
                    )
                SpeechError.NoMatch -> {
                    noMatchStreak++
                    if (noMatchStreak >= 2) {
                        AssistantPhase.Error(
                            kind = AssistantErrorKind.NoMatchRepeated,
                            title = "잘 못 들었어요",
                            message = "조용한 곳에서 한 번 더 말하거나 키보드로 입력해 주세요.",
                        )
                    } else {
                        AssistantPhase.Error(
                            kind = AssistantErrorKind.NoMatch,
                            title = "잘 못 들었어요",
                            message = "한 번 더 말해 주세요.",
                        )
                    }
                }
            }
        showPhase(phase)
    }

    /** Switch to the keyboard, keeping the partial as a starting point. */
    fun switchToTyping() {
        // Read the partial before cancelListening() bumps the session.
        val draft = (_state.value.phase as? AssistantPhase.Listening)?.partial.orEmpty()
        cancelWork()
        cancelListening()
        stopSpeaking()
        _state.update { it.copy(phase = AssistantPhase.Typing(draft), collapsed = false, permissionRequestPending = false) }
    }

    fun updateDraft(text: String) {
        _state.update {
            val phase = it.phase
            if (phase !is AssistantPhase.Typing) it else it.copy(phase = phase.copy(draft = text))
        }
    }

    fun submitText(text: String) {
        val question = text.trim()
        if (question.isEmpty()) return
        // Remember how the question was asked, for [askAgain].
        val current = _state.value.phase
        // Other phases, such as a retry from an error, keep the previous lastInputTyped.
        when {
            current is AssistantPhase.Typing -> _state.update { it.copy(lastInputTyped = true) }
            current is AssistantPhase.Listening -> _state.update { it.copy(lastInputTyped = false) }
        }
        cancelWork()
        cancelListening()
        stopSpeaking()
        // Checked after the current work is cancelled, so an account error replaces whatever was
        // running.
        accountProblem()?.let { showPhase(aiErrorPhase(it, question)); return }
        ask(question, runner = null, continueConversation = continuing)
    }

    /** "다시 시도해 주세요" retries; falls back to listening for error
     *  phases that didn't keep their question. */
    fun retry() {
        val question = (_state.value.phase as? AssistantPhase.Error)?.question
        // Error phases without a question, such as speech errors, go back to listening with memory
        // kept.
        if (question != null) submitText(question) else listenAgain()
    }

    private fun beginQuestion(continueConversation: Boolean) {
        // Memory carries over only if an answer was delivered in this conversation. Otherwise the
        // engine history is reset.
        continuing = continueConversation && conversationOpen
        if (!continuing) endConversation()
    }

    /** Drop the conversation, including the engine's memory. */
    private fun endConversation() {
        conversationOpen = false
        continuing = false
        engine.resetHistory()
    }

    /**
     * Run a question to a delivered answer. The work steps stream while the
     * engine answers; a reply for a question that is no longer current is
     * dropped.
     */
    private fun ask(
        question: String,
        runner: ToolChatRunner?,
        continueConversation: Boolean,
    ): Job {
        val questionId = questionSeq.incrementAndGet()
        _state.update {
            it.copy(
                phase = AssistantPhase.Thinking(question = question, step = "질문을 살펴보고 있어요"),
                collapsed = false,
                permissionRequestPending = false,
            )
        }
        // One pacer is shared by the step stream and the engine's pace callback, so steps and the
        // result keep at least minStepMillis between them.
        val pacer = StepPacer(minStepMillis)
        val steps =
            scope.launch {
                runAskSteps(pacer, this@AssistantController, questionId)
            }
        return scope.launch {
            try {
                when (val result =
                    engine.answer(
                        question = question,
                        continueConversation = continueConversation,
                        onProgress = pacer::offer,
                        runner = runner,
                        onScreenWork = { onScreenWork(questionId) },
                        onWriteSaved = { answer ->
                            scope.launch { onWriteSaved(questionId, answer) }
                        },
                    )
                ) {
                    is AssistantReply.Answered -> {
                        // A reply for a question that is no longer current is discarded.
                        if (questionId == questionSeq.get()) {
                            steps.cancel()
                            showAnswer(result.answer)
                        }
                    }
                    is AssistantReply.Failed -> {
                        if (questionId == questionSeq.get()) {
                            steps.cancel()
                            showPhase(result.phase)
                        }
                    }
                }
            } finally {
                // Runs on cancellation and on stale replies too, so the step stream never outlives
                // its question.
                steps.cancel()
            }
        }.also { questionJob = it }
    }

    /** A write action just changed real data. While its question job still
     *  runs the preview is held for [close]; a preview for an older
     *  question is shown only if the sheet is closed. */
    internal fun onWriteSaved(
        questionId: Long,
        preview: AssistantAnswer,
    ) {
        // The current question's write is held only while its job runs, so close() can show it.
        // After the job ends, showAnswer() has already taken over. For an older question, the
        // preview appears only if the sheet is closed, so it never replaces newer content.
        if (questionId == questionSeq.get()) {
            if (questionJob?.isActive == true) savedWrite = questionId to preview
            return
        }
        if (_state.value.phase is AssistantPhase.Closed) showSavedWrite(preview)
    }

    private fun showSavedWrite(preview: AssistantAnswer) {
        _state.update {
            it.copy(
                phase = AssistantPhase.Answer(answer = preview, onScreen = preview.workedOnScreen),
                collapsed = false,
                permissionRequestPending = false,
            )
        }
        holdForUndo(preview.id)
    }

    // Only one answer is held at a time. The timer clears the hold only if it still points at this
    // answer, so a newer hold is not cut short.
    private fun holdForUndo(answerId: Long) {
        undoHoldJob?.cancel()
        undoHoldAnswerId = answerId
        undoHoldJob =
            scope.launch {
                delay(UNDO_HOLD_MILLIS)
                if (undoHoldAnswerId == answerId) undoHoldAnswerId = null
            }
    }

    private fun showAnswer(answer: AssistantAnswer) {
        // This answer is current, so the held write it made is no longer needed by close().
        savedWrite = null // a newer question delivered — nothing to rescue
        val onScreen = answer.workedOnScreen
        // An answer with undo or confirm keeps the sheet expanded.
        if (answer.undo != null || answer.confirm != null) holdForUndo(answer.id)
        _state.update {
            it.copy(
                phase = AssistantPhase.Answer(answer, screenOpened = onScreen, onScreen = onScreen),
                collapsed = onScreen && answer.undo == null && answer.confirm == null,
            )
        }
        conversationOpen = true
        // Nothing is spoken while the host is stopped. The text stays on the card.
        if (_state.value.speakEnabled && hostStarted) speak(spokenText(answer))
        // An answer with undo or confirm opens no screen.
        val followable =
            if (answer.undo != null || answer.confirm != null) {
                null
            } else {
                answer.show
            }
        when {
            // While the host is stopped, the open is parked and onHostStarted schedules it later.
            followable != null && hostStarted -> scheduleShow(answer.id, followable)
            followable != null -> pendingShow = answer.id to followable
        }
    }

    // ── undo card ────────────────────────────────────────────────

    /** 되돌리기 on the shown answer. */
    fun undo() {
        val shown = _state.value.phase as? AssistantPhase.Answer ?: return
        shown.answer.undo ?: return
        // Ignore repeated taps while an undo or a confirm is in flight.
        if (shown.undoing || shown.confirming) return
        showJob?.cancel()
        stopSpeaking() // the undo result is about to speak its own line
        _state.update { it.copy(phase = shown.copy(undoing = true)) }
        scope.launch {
            val outcome = engine.undo(shown.answer)
            // The engine is told about a done undo even when the card has moved on. Only the UI
            // update below is skipped.
            if (outcome is UndoOutcome.Done) engine.markUndone(shown.answer.id)
            // Only if the card still shows THIS answer — a question
            // asked while the undo ran must not be overwritten.
            val now = _state.value.phase as? AssistantPhase.Answer ?: return@launch
            if (now.answer.id != shown.answer.id) return@launch
            val settled =
                when (outcome) {
                    is UndoOutcome.Done ->
                        now.copy(
                            answer = engine.undoneAnswer(now.answer, outcome.text),
                            undoing = false,
                        )
                    is UndoOutcome.Failed -> now.copy(answer = now.answer.copy(text = outcome.text), undoing = false)
                }
            _state.update { it.copy(phase = settled) }
            if (_state.value.speakEnabled && hostStarted) speak(settled.answer.text)
        }
    }

    // ── confirm card ─────────────────────────────────────────────

    /** 확인 — runs the action the shown answer asks to confirm. */
    fun confirm() {
        val shown = _state.value.phase as? AssistantPhase.Answer ?: return
        shown.answer.confirm ?: return
        // Confirm and undo are exclusive. Neither may start while the other runs.
        if (shown.confirming || shown.undoing) return
        showJob?.cancel()
        stopSpeaking()
        _state.update { it.copy(phase = shown.copy(confirming = true), collapsed = false) }
        scope.launch {
            val outcome = engine.confirm(shown.answer)
            val now = _state.value.phase as? AssistantPhase.Answer ?: return@launch
            if (now.answer.id != shown.answer.id) return@launch
            when (outcome) {
                is ConfirmOutcome.Done -> {
                    _state.update {
                        it.copy(
                            phase =
                                now.copy(
                                    answer = outcome.answer,
                                    // The opened screen belongs to the old answer.
                                    screenOpened = false,
                                    openedRef = null,
                                    confirming = false,
                                ),
                        )
                    }
                    if (_state.value.speakEnabled && hostStarted) speak(outcome.answer.text)
                }
                is ConfirmOutcome.Failed -> {
                    _state.update { it.copy(phase = now.copy(answer = now.answer.copy(text = outcome.text), confirming = false)) }
                    if (_state.value.speakEnabled && hostStarted) speak(outcome.text)
                }
            }
        }
    }

    /** 그만둘게요 — the confirm is dropped and nothing is changed. */
    fun dismissConfirm() {
        val shown = _state.value.phase as? AssistantPhase.Answer ?: return
        shown.answer.confirm ?: return
        // A confirm already running cannot be dismissed.
        if (shown.confirming) return
        stopSpeaking()
        _state.update { it.copy(phase = shown.copy(answer = engine.dismissedAnswer(shown.answer, CONFIRM_DISMISSED))) }
    }

    /** Opens the answer's screen after [showDelayMillis], if the answer is
     *  still the one shown. */
    private fun scheduleShow(
        answerId: Long,
        open: AssistantShow,
    ) {
        showJob?.cancel()
        showJob =
            scope.launch {
                // A zero delay opens in the same pass, without suspending.
                if (showDelayMillis > 0) delay(showDelayMillis)
                val shown = _state.value.phase as? AssistantPhase.Answer ?: return@launch
                if (shown.answer.id != answerId) return@launch
                show(open)
            }
    }

    // ── open target ──────────────────────────────────────────────

    /** A tap on a reference in the answer text. */
    fun openTarget(ref: String) {
        val shown = _state.value.phase as? AssistantPhase.Answer ?: return
        val destination = shown.answer.destinationOf(ref) ?: return
        // A destination that never resolved to a route opens nothing.
        if (destination.route == UnresolvedRoute) return
        showJob?.cancel()
        show(destination)
    }

    /** 화면 열기 — opens the screen the shown answer refers to. */
    fun openShownScreen() {
        val shown = _state.value.phase as? AssistantPhase.Answer ?: return
        shown.answer.show?.let { openTarget(it.ref) }
    }

    fun openScreen(ref: String) {
        val screen = engine.screens.firstOrNull { it.ref == ref } ?: return
        // Close first: close() drains queued navigation, so sending before it would throw this
        // event away.
        close()
        navChannel.trySend(AssistantNavEvent(route = screen.route, label = screen.label))
    }

    private fun show(destination: AssistantShow) {
        val state = _state.value
        val shown = state.phase as? AssistantPhase.Answer ?: return
        // Already showing this ref collapsed: a second open would only send a duplicate
        // navigation.
        if (state.collapsed && shown.screenOpened && shown.openedRef == destination.ref) return
        pendingShow = null // a manual open supersedes a parked one
        _state.update {
            it.copy(
                phase = shown.copy(screenOpened = true, openedRef = destination.ref),
                collapsed = true,
            )
        }
        navChannel.trySend(AssistantNavEvent(route = destination.route, label = destination.label))
    }

    /** The host couldn't open the requested screen; the sheet expands again. */
    fun onNavigationFailed() {
        _state.update {
            val shown = it.phase as? AssistantPhase.Answer ?: return@update it
            it.copy(
                phase = shown.copy(screenOpened = false, openedRef = null),
                collapsed = false,
            )
        }
    }

    /** Return to the full sheet from "screen is visible". */
    fun expand() {
        // Only an answer can be collapsed, so only an answer can be expanded back.
        if (_state.value.phase is AssistantPhase.Answer) _state.update { it.copy(collapsed = false) }
    }

    /** Minimize the sheet; the answer stays. From an answer that opened
     *  nothing, collapsing *is* dismissing. */
    fun collapse() {
        val shown = _state.value.phase as? AssistantPhase.Answer
        // Collapsing keeps the answer only if a screen is open behind it. Otherwise nothing would
        // be left to look at, so it closes.
        if (shown != null && shown.screenOpened) {
            _state.update { it.copy(collapsed = true) }
        } else {
            close()
        }
    }

    /**
     * A touch on what's behind the sheet while the bar is wanted. Closes,
     * unless the shown answer's undo or confirm is still held.
     */
    fun onScreenTouched() {
        if (_state.value.barWanted) {
            val shownAnswer = (_state.value.phase as? AssistantPhase.Answer)?.answer
            val held = undoHoldAnswerId
            // Closing is skipped only when the shown answer has undo or confirm and is the one
            // still inside its UNDO_HOLD_MILLIS hold.
            if (shownAnswer != null && (shownAnswer.undo != null || shownAnswer.confirm != null) && held != null && shownAnswer.id == held) return
            close()
        }
    }

    /**
     * THE quit: sheet, bar, listening, speaking — and the undo hold. A
     * saved write still held for the running question is shown instead.
     */
    fun close() {
        // Read the held write before cancelWork() clears savedWrite. It is only rescued while its
        // own question job is still running and that question is still the current one.
        val save = savedWrite
        val rescuedWrite =
            save
                ?.takeIf { questionJob?.isActive == true && it.first == questionSeq.get() }
                ?.second
        // cancelWork: no stale answer may open a screen after close.
        cancelWork()
        // The hold ends with the sheet, so a later answer starts unheld.
        undoHoldJob?.cancel()
        undoHoldJob = null
        undoHoldAnswerId = null
        cancelListening()
        endConversation()
        // Release (not just stop); both are re-created on next use.
        speech?.release()
        speech = null
        speaker?.release()
        speaker = null
        noMatchStreak = 0
        // A navigation produced just before close must not open "behind
        // the screen".
        drainNavEvents()
        if (rescuedWrite != null) showSavedWrite(rescuedWrite) else _state.update {
            it.copy(phase = AssistantPhase.Closed, collapsed = false, permissionRequestPending = false)
        }
    }

    // ── speak / host lifecycle ───────────────────────────────────

    /** The 🔊 chip flip; turning it off also stops the current speech. */
    fun toggleSpeak() {
        val next = !_state.value.speakEnabled
        _state.update { it.copy(speakEnabled = next) }
        if (!next) stopSpeaking()
        // Persisted asynchronously. The init collector then re-emits the same value, which is
        // harmless.
        scope.launch { prefs.setSpeakEnabled(next) }
    }

    /** The host went invisible: stop speaking, park a pending screen-open
     *  in [pendingShow], drop undelivered navigation, and close an active
     *  listening session. */
    fun onHostStopped() {
        hostStarted = false
        stopSpeaking()
        // Only a screen-open still waiting out its delay is parked. One already sent is handled by
        // dropUndeliveredNavigation().
        if (showJob?.isActive == true) {
            showJob?.cancel()
            showJob = null
            (_state.value.phase as? AssistantPhase.Answer)?.answer?.let { spoken ->
                spoken.show?.let { pendingShow = spoken.id to it }
            }
        }
        // Events queued but not collected by a stopped host would otherwise open a screen when the
        // host comes back.
        dropUndeliveredNavigation()
        // Permission waiting is exempt: the system prompt covers the host.
        val phase = _state.value.phase
        if (phase is AssistantPhase.Listening && !phase.waitingForPermission) {
            close()
        }
    }

    /** Back on screen: schedule a parked screen-open if its answer is still
     *  shown and hasn't opened a screen yet. */
    fun onHostStarted() {
        hostStarted = true
        val held = pendingShow ?: return
        pendingShow = null
        val shown = _state.value.phase as? AssistantPhase.Answer ?: return
        // A parked open is discarded if another answer is shown or a screen was opened manually
        // meanwhile.
        if (shown.answer.id != held.first || shown.screenOpened) return
        scheduleShow(held.first, held.second)
    }

    /**
     * Follows ON_START/ON_STOP of [lifecycle], starting from its current
     * state.
     */
    fun followAppLifecycle(lifecycle: Lifecycle) {
        // Seeds from the current state, since the observer only reports later events. A controller
        // created in the background starts with speech muted.
        hostStarted = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> onHostStarted()
                    Lifecycle.Event.ON_STOP -> onHostStopped()
                    else -> Unit
                }
            },
        )
    }

    /** Discards queued navigation events; true if any were queued. */
    private fun drainNavEvents(): Boolean {
        var dropped = false
        // Non-suspending: empties whatever is buffered and returns once the channel is empty.
        while (navChannel.tryReceive().isSuccess) dropped = true
        return dropped
    }

    /** Discards navigation no host received and marks the answer's screen
     *  as not opened. */
    private fun dropUndeliveredNavigation() {
        // The state is touched only if something was actually dropped. A delivered screen-open
        // keeps screenOpened.
        if (drainNavEvents()) {
            _state.update {
                val shown = it.phase as? AssistantPhase.Answer ?: return@update it
                it.copy(phase = shown.copy(screenOpened = false, openedRef = null), collapsed = false)
            }
        }
    }

    /** Shows a work step, only while the question is current and thinking. */
    internal fun updateStep(
        questionId: Long,
        step: String,
    ) {
        _state.update {
            val shown = it.phase as? AssistantPhase.Thinking
            // Steps stop once the phase leaves Thinking or a newer question starts.
            if (questionId != questionSeq.get() || shown == null) it else it.copy(phase = shown.copy(step = step))
        }
    }

    /** The engine started working on screen: collapse the sheet beside it. */
    private fun onScreenWork(questionId: Long) {
        _state.update {
            val shown = it.phase as? AssistantPhase.Thinking ?: return@update it
            // Skips the update when already collapsed on screen, so repeated screen-work calls
            // emit nothing.
            if (questionId != questionSeq.get() || (shown.onScreen && it.collapsed)) return@update it
            it.copy(phase = shown.copy(onScreen = true), collapsed = true, permissionRequestPending = false)
        }
    }

    private fun speak(text: String) {
        val current = speaker ?: speakerFactory().also { speaker = it }
        current.speak(text)
    }

    private fun stopSpeaking() {
        speaker?.stop()
    }

    /** Invalidates the current listening session and cancels recognition. */
    private fun cancelListening() {
        listenSession++ // invalidate callbacks of this session
        stopFallbackJob?.cancel()
        speech?.cancel()
    }

    /** Invalidates the current question and cancels its pending work. */
    private fun cancelWork() {
        // Bumping the sequence makes every in-flight reply, step and write callback of the old
        // question fail its id check.
        questionSeq.incrementAndGet()
        questionJob?.cancel()
        questionJob = null
        showJob?.cancel()
        showJob = null
        pendingShow = null
        savedWrite = null
        demoJob?.cancel()
        demoJob = null
    }

    private fun showPhase(phase: AssistantPhase) {
        _state.update { it.copy(phase = phase, collapsed = false, permissionRequestPending = false) }
    }

    private fun micPermissionPhase() =
        AssistantPhase.Error(
            kind = AssistantErrorKind.MicPermission,
            title = "마이크 권한이 필요해요",
            message = "말로 물어보려면 설정에서 마이크를 허용해 주세요. 키보드로 입력할 수도 있어요.",
        )

    // ── harness seam ─────────────────────────────────────────────

    /**
     * Plays a scripted utterance through the listening state (partials and
     * level every [DEMO_FRAME_MILLIS]), then asks it with [runner] and
     * returns the shown answer, or null.
     */
    suspend fun simulate(
        question: String,
        listenMillis: Long,
        runner: ToolChatRunner?,
    ): AssistantAnswer? {
        val text = question.trim()
        if (text.isEmpty()) return null

        val result =
            scope.async {
                // close() runs before demoJob is assigned. close() cancels demoJob through
                // cancelWork(), so the reverse order would cancel this coroutine.
                close()
                demoJob = coroutineContext.job
                // Frame count: 2000 ms gives 2000 / 90 = 22 frames, run 23 times (frame 0..22) so
                // x reaches 1. 0 ms gives at least 1 frame, and the cap of 15 000 ms gives 166
                // frames.
                val frames = (listenMillis.coerceIn(0, MAX_DEMO_LISTEN_MILLIS) / DEMO_FRAME_MILLIS)
                        .toInt().coerceAtLeast(1)
                _state.update { it.copy(phase = AssistantPhase.Listening(), collapsed = false) }
                val words = text.split(' ').filter(String::isNotEmpty)
                repeat(frames + 1) { frame ->
                    val x = frame.toFloat() / frames
                    // All words are revealed by 80% of the time.
                    val spoken = (words.size * (x / 0.8f)).toInt().coerceIn(0, words.size)
                    val noise = abs(sin(frame * 1.3f) * cos(frame * 0.47f))
                    val level =
                        if (x > 0.85f) {
                            0f
                        } else {
                            (0.25f + noise * .65f)
                        }
                    updateListening { listening ->
                        listening.copy(
                            partial = words.take(spoken).joinToString(" "),
                            level = level,
                        )
                    }
                    delay(DEMO_FRAME_MILLIS)
                }
                // Ends with the exact question, in case the frames revealed fewer words.
                updateListening { it.copy(partial = text, level = 0f) }
                val job = ask(text, runner = runner, continueConversation = false)
                job.join()
                // Waits for the delayed screen-open as well, so the returned answer reflects the
                // opened screen.
                showJob?.join()
                (_state.value.phase as? AssistantPhase.Answer)?.answer
            }
        return try {
            result.await()
        } catch (e: CancellationException) {
            // Rethrows if the caller itself was cancelled. Otherwise the demo was cancelled by
            // newer work (close, a new question) and reports null.
            currentCoroutineContext().ensureActive()
            null
        }
    }

    companion object {
        const val AI_ACCOUNT_SCREEN_REF = "screen-ai-account"
        const val CONFIRM_DISMISSED = "그만뒀어요. 아무것도 바꾸지 않았어요."
        const val MIN_STEP_MILLIS = 800L
        const val NOTHING_TO_UNDO = "이미 지워져서 되돌릴 게 없어요."
        const val SHOW_DELAY_MILLIS = 700L
        const val STOP_FALLBACK_MILLIS = 1_500L
        const val UNDONE = "되돌렸어요."
        const val UNDO_FAILED = "되돌리지 못했어요. 한 번 더 눌러 주세요."
        const val UNDO_HOLD_MILLIS = 180_000L

        private const val DEMO_FRAME_MILLIS = 90L
        private const val MAX_DEMO_LISTEN_MILLIS = 15_000L

        /** The answer text, followed by the confirm title if there is one. */
        internal fun spokenText(answer: AssistantAnswer): String =
            listOfNotNull(answer.text, answer.confirm?.title?.takeIf { it.isNotBlank() }).joinToString(" ")

        /**
         * Creates the controller for an app: the server engine when [server]
         * is given, the local engine otherwise, with Android speech, TTS,
         * the mic permission check, and the process lifecycle wired in.
         */
        fun create(
            context: Context,
            ai: AiService,
            assistants: List<FeatureAssistant>,
            appScreens: List<AssistantScreen>,
            server: ServerClient? = null,
            mode: () -> String = { "staff" },
            examples: List<String> = VoiceAskDefaults.examples,
        ): AssistantController {
            val appContext = context.applicationContext
            // Installed before the screen driver is built.
            ComposeRootRegistry.install()
            val slot = ScreenHostSlot()
            val tools = ScreenTools(driver = ComposeScreenDriver(), hosts = slot)
            val engine: AssistantBrain =
                if (server != null) {
                    ServerAssistantEngine(
                        api = serverClientAssistantApi(server),
                        assistants = assistants,
                        appScreens = appScreens,
                        mode = mode,
                        screenTools = tools,
                        currentRoute = ScreenRouteEngine(slot)::currentRoute,
                    )
                } else {
                    AssistantEngine(ai = ai, assistants = assistants, appScreens = appScreens, tools = tools)
                }
            val controller =
                AssistantController(
                    engine = engine,
                    prefs = AssistantPrefs(appContext),
                    speechFactory = { AndroidSpeechInput(appContext) },
                    speakerFactory = { AndroidAnswerSpeaker(appContext) },
                    hasMicPermission = {
                        ContextCompat.checkSelfPermission(
                            appContext,
                            Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                    },
                    accountProblem = {
                        val state: AiAccountState = ai.state.value
                        if (server == null && state.loaded && !state.anyLoggedIn) {
                            AiError.NotLoggedIn(null)
                        } else {
                            null
                        }
                    },
                    screenHosts = slot,
                    examples = examples,
                )
            val connect = {
                controller.followAppLifecycle(ProcessLifecycleOwner.get().lifecycle)
            }
            // Lifecycle observers must be added on the main thread, so a call from another thread
            // is posted there.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                connect()
            } else {
                Handler(Looper.getMainLooper()).post { connect() }
            }
            return controller
        }
    }
}
