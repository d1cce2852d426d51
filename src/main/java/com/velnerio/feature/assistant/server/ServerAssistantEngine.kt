package com.velnerio.feature.assistant.server

import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.AiToolOutput
import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.AssistantTarget
import com.velnerio.core.ui.assistant.AssistantUndo
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.feature.assistant.AssistantAnswer
import com.velnerio.feature.assistant.AssistantBrain
import com.velnerio.feature.assistant.AssistantConfirm
import com.velnerio.feature.assistant.AssistantEngine
import com.velnerio.feature.assistant.AssistantErrorKind
import com.velnerio.feature.assistant.AssistantPhase
import com.velnerio.feature.assistant.AssistantReply
import com.velnerio.feature.assistant.AssistantShow
import com.velnerio.feature.assistant.ConfirmOutcome
import com.velnerio.feature.assistant.ToolChatRunner
import com.velnerio.feature.assistant.UndoOutcome
import com.velnerio.feature.assistant.UnresolvedRoute
import com.velnerio.feature.assistant.screen.ScreenDestination
import com.velnerio.feature.assistant.screen.ScreenTools
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

/**
 * The server-backed assistant brain.
 *
 * It sends each question through [AssistantApi], runs the client actions the
 * server asks for on the local [ScreenTools], posts the results back, and maps
 * the terminal `done` reply to a rendered [AssistantAnswer] — including the
 * cards / undo / confirm affordances.
 *
 * A server ref is only ever mapped to a locally known route (`screensByRef`);
 * a ref that is not recognised gets no route.
 *
 * A write that was saved during a turn still surfaces as a "saved" answer
 * when the turn then fails.
 *
 * Cancelling [answer] also tells the server to stop the turn, keyed by the
 * same `turnId` as the ask.
 */
public class ServerAssistantEngine(
    internal val api: AssistantApi,
    assistants: List<FeatureAssistant>,
    appScreens: List<AssistantScreen>,
    /** The staff/owner mode sent with each question; blank means [DEFAULT_MODE]. */
    private val mode: () -> String = { DEFAULT_MODE },
    /**
     * The client-owned action surface: its `has` / `run` / `progressLabel` /
     * `changesScreen` drive the locally-executed turn loop. `null` when the
     * assistant cannot operate screens.
     */
    private val screenTools: ScreenTools? = null,
    /**
     * The current app route, mapped to a neutral screen name for the request.
     * May suspend.
     */
    private val currentRoute: suspend () -> String? = { null },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val newTurnId: () -> String = { UUID.randomUUID().toString() },
) : AssistantBrain {
    private val resolver = NavResolver(assistants)

    // Screens the server may target, keyed by `ref`. A feature whose screens
    // cannot be read adds none; the first registration wins on a clash.
    private val screensByRef: Map<String, AssistantScreen> =
        LinkedHashMap<String, AssistantScreen>().also { map ->
            val featureScreens = assistants.flatMap { feature ->
                runCatching { feature.screens }.getOrElse { emptyList() }
            }
            (featureScreens + appScreens).forEach { screen -> map.putIfAbsent(screen.ref, screen) }
        }

    private val targets = ServerTargets(resolver, screensByRef)

    // The conversation memory: the recent completed exchanges sent as
    // `previous` on a follow-up, plus the time of the last answer so they
    // expire three minutes later.
    private val lock = Any()
    private val exchanges = ArrayDeque<Exchange>()
    // Long.MIN_VALUE means no answer yet, so there is nothing to expire.
    private var lastAnswerAtMillis = Long.MIN_VALUE
    private val answerIds = AtomicLong(0)

    // The server undo token per undo button, capped at MAX_TOKENS entries.
    private val undoTokens = LinkedHashMap<AssistantUndo, String>()

    override val screens: List<AssistantScreen> get() = screensByRef.values.toList()

    /** A screen-operation surface is present. */
    override val canOperateScreen: Boolean get() = screenTools != null

    /** The operable-screen refs offered to the server. */
    public val clientScreens: List<String>
        get() = screensByRef.keys.filter { it.startsWith(SCREEN_REF_PREFIX) }

    public val clientNavs: List<String> get() = resolver.navs

    /** A new conversation: drop the exchange window and expiry clock. */
    override fun resetHistory() {
        synchronized(lock) {
            exchanges.clear()
            lastAnswerAtMillis = Long.MIN_VALUE
        }
    }

    internal fun previous(): List<PreviousExchange> = synchronized(lock) {
        // Expiry is applied on read as well, so stale exchanges are never sent.
        expireLocked(nowMillis())
        exchanges.map { PreviousExchange(it.q, it.a) }
    }

    override fun markUndone(answerId: Long) {
        synchronized(lock) {
            val index = exchanges.indexOfFirst { it.answerId == answerId }
            // Marking is idempotent. An exchange already expired or pushed out is left alone.
            if (index >= 0 && !exchanges[index].a.endsWith(UNDONE_MARK)) {
                exchanges[index] =
                    exchanges[index].copy(a = exchanges[index].a + " " + UNDONE_MARK)
            }
        }
    }

    override fun undoneAnswer(answer: AssistantAnswer, text: String): AssistantAnswer {
        markUndone(answer.id)
        // A fresh id makes the undone copy a new answer. It drops every affordance, and the
        // history entry is marked.
        return answer.copy(
            id = answerIds.incrementAndGet(),
            text = text,
            cards = emptyList(),
            show = null,
            undo = null,
            confirm = null,
        )
    }

    override fun dismissedAnswer(answer: AssistantAnswer, text: String): AssistantAnswer =
        answer.copy(id = answerIds.incrementAndGet(), text = text, confirm = null)

    private fun remember(answer: AssistantAnswer) {
        synchronized(lock) {
            val now = nowMillis()
            expireLocked(now)
            exchanges.addLast(
                Exchange(
                    answerId = answer.id,
                    q = oneLine(answer.question).take(MAX_PREVIOUS_CHARS),
                    a = oneLine(answer.text),
                ),
            )
            // Only the last two exchanges are kept.
            while (exchanges.size > 2) exchanges.removeFirst()
            lastAnswerAtMillis = now
        }
    }

    /** Forgets the exchanges three minutes after the last answer; call with [lock] held. */
    private fun expireLocked(now: Long) {
        val last = lastAnswerAtMillis
        // Entries expire strictly after 180 000 ms, so an answer exactly three minutes old still
        // counts. The sentinel check keeps now − MIN_VALUE from overflowing.
        if (last != Long.MIN_VALUE && now - last > 180_000L) {
            exchanges.clear()
            lastAnswerAtMillis = Long.MIN_VALUE
        }
    }

    internal suspend fun request(turnId: String, question: String, continueConversation: Boolean): AskRequest {
        // A blank mode falls back to DEFAULT_MODE.
        val modeName = mode().trim().ifEmpty { DEFAULT_MODE }
        // An empty history is sent as null rather than an empty list.
        val history = if (continueConversation) previous().ifEmpty { null } else null
        val screen = screenName()?.let(::ScreenInfo)
        return AskRequest(
            turnId,
            question,
            modeName,
            history,
            screen,
            ClientInfo(screenTools != null, clientScreens, clientNavs),
        )
    }

    override suspend fun answer(
        question: String,
        continueConversation: Boolean,
        onProgress: (String) -> Unit,
        runner: ToolChatRunner?,
        onScreenWork: () -> Unit,
        onWriteSaved: (AssistantAnswer) -> Unit,
    ): AssistantReply {
        val trimmed = question.trim()
        // History is cleared before the request is built, so a fresh question carries no previous
        // exchanges.
        if (!continueConversation) resetHistory()

        // ONE turnId for the whole exchange: the initial ask and every
        // continue carry it, and a cancel names it.
        val turnId = newTurnId()
        val turn = Turn(question = trimmed, onWriteSaved = onWriteSaved)
        // Cleared once the server has finished the turn, so an abort then sends no cancel.
        var turnLive = true
        try {
            var call = api.ask(request(turnId, trimmed, continueConversation))
            var rounds = 0
            while (true) {
                when (call) {
                    is ApiResult.Err -> return failed(call.error, turn, turnId, cancelTurn = turnLive)
                    is ApiResult.Ok -> {
                        val decoded = call.value
                        // The saved part is handled before the status, so a write reported
                        // alongside a done, an error status or an unknown status is still recorded
                        // and announced.
                        decoded.saved?.let { save(it, turn) }
                        when (decoded.status) {
                            "done" -> {
                                // From here the server holds no live turn, so a later cancellation
                                // must not send a cancel.
                                turnLive = false
                                val answer = doneAnswer(decoded.answer ?: AnswerPart(), turn)
                                remember(answer)
                                return AssistantReply.Answered(answer)
                            }
                            "client_actions" -> {
                                // An empty action list or too many rounds ends the
                                // turn as an error instead of looping on.
                                if (decoded.actions.isEmpty() || ++rounds > MAX_CLIENT_ROUNDS) {
                                    return failed(badResponse(), turn, turnId, cancelTurn = true)
                                }
                                // Actions run one after another in server order. A failing or
                                // unknown action becomes an error result and does not stop the
                                // rest.
                                val results = decoded.actions.map { action ->
                                    runAction(action, decoded.progress, turn, onProgress, onScreenWork)
                                }
                                call = continueResending(
                                    ContinueRequest(turnId = turnId, step = decoded.step, results = results),
                                )
                            }
                            // A status the client does not understand ends the turn as an error.
                            else -> return failed(badResponse(), turn, turnId, cancelTurn = true)
                        }
                    }
                }
            }
        } catch (cancellation: CancellationException) {
            // The exchange was cancelled: tell the server to stop the turn too.
            if (turnLive) cancelQuietly(turnId)
            // The cancellation is rethrown after the cancel, so callers still see it.
            throw cancellation
        }
    }

    private suspend fun continueResending(request: ContinueRequest): ApiResult<AssistantResponse> {
        var call = api.continueTurn(request)
        var resent = 0
        // Only a timeout is resent, at most MAX_TIMEOUT_RESENDS times, so up to three calls go out
        // with the identical request, the same turnId and step. Any other error, or the last
        // timeout, is returned as is.
        while (call is ApiResult.Err && call.error.isTimeout && resent < MAX_TIMEOUT_RESENDS) {
            resent++
            call = api.continueTurn(request)
        }
        return call
    }

    /**
     * A server failure mid-exchange: a write already saved this turn is still
     * answered as saved; otherwise the error maps to the user-safe error phase.
     */
    private suspend fun failed(error: AssistantApiError, turn: Turn, turnId: String, cancelTurn: Boolean): AssistantReply {
        // No cancel for a network failure that is not a timeout, nor for an
        // already expired turn.
        val shouldCancel = !(error.code == "network" && !error.isTimeout)
        // Nothing is sent for a plain network failure, which is not a timeout, or for a turn the
        // server already reports as expired. A timeout does send a cancel.
        if (cancelTurn && error.reason != REASON_TURN_EXPIRED && shouldCancel) cancelQuietly(turnId)

        // A write saved earlier in this turn wins over the error. It is remembered in the history
        // and returned as Answered, and the error text is dropped.
        turn.saved?.let { saved ->
            remember(saved)
            return AssistantReply.Answered(saved)
        }
        return AssistantReply.Failed(serverErrorPhase(error, turn.question, mode()))
    }

    /** Fire-and-forget cancel: shielded from parent cancellation, bounded in time. */
    private suspend fun cancelQuietly(turnId: String) {
        try {
            // NonCancellable lets the cancel go out even from the catch in answer, where the
            // caller is already cancelled. The timeout keeps the rethrow from waiting more than
            // three seconds, and any failure is swallowed.
            withContext(NonCancellable) {
                withTimeoutOrNull(CANCEL_TIMEOUT_MILLIS) { cancelTurnQuietly(this@ServerAssistantEngine, turnId) }
            }
        } catch (cause: Exception) {
            logWarn("cancel failed: ${cause.javaClass.simpleName}")
        }
    }

    // ---- the locally executed loop ---------------------------------------------

    /**
     * Runs [action] on the local screen tools and reports its result. An action
     * this device cannot run, or one that fails, comes back as an error result.
     */
    private suspend fun runAction(
        action: ClientAction,
        progress: String?,
        turn: Turn,
        onProgress: (String) -> Unit,
        onScreenWork: () -> Unit,
    ): ActionResult {
        val tools = screenTools
        if (tools == null || !tools.has(action.name)) {
            return ActionResult(action.callId, errorJson(UNKNOWN_ACTION), true)
        }
        // The mapped target is kept per ref, so a later destinationOf in this turn can resolve
        // that ref.
        action.target?.let { targets.map(it) }?.let { turn.seen[it.ref] = it }
        // Only the first action that reaches the tools gets true. Unknown actions return earlier
        // and never set screenUsed.
        val firstScreenWork = !turn.screenUsed
        turn.screenUsed = true
        onScreenWork()
        // A non-blank server progress text wins over the tool's own label, and it is shared by
        // every action in the batch.
        onProgress(progress?.trim()?.takeIf { it.isNotEmpty() } ?: tools.progressLabel(action.name))
        val output = try {
            tools.run(
                AiToolCall(action.callId, action.name, action.input),
                firstScreenWork,
                { ref -> destinationOf(ref, action, turn) },
                ::screenNameOf,
            )
        } catch (cancellation: CancellationException) {
            // Cancellation is not turned into an error result; the finally still runs.
            throw cancellation
        } catch (failure: Exception) {
            logWarn("Screen action '${action.name}' failed: ${failure.javaClass.simpleName}")
            AiToolOutput(errorJson(SCREEN_FAILED), true)
        } finally {
            // This is set even when the action failed or was cancelled, so a screen change is
            // assumed once such an action was tried.
            if (tools.changesScreen(action.name)) turn.screenChanged = true
            onProgress("답을 정리하고 있어요")
        }
        return ActionResult(action.callId, output.content, output.isError)
    }

    /**
     * Where [ref] leads: the action's own target when its route is known, then an
     * allowlisted screen, then a target already seen this turn with a resolved route.
     */
    private fun destinationOf(ref: String, action: ClientAction, turn: Turn): ScreenDestination? {
        val wanted = ref.trim()
        // The action's target counts only when its ref equals the asked ref after trimming. A
        // blank label falls back to the ref.
        val target = action.target?.takeIf { it.ref.trim() == wanted }
        if (target != null) {
            val route = targets.routeOf(target)
            if (route != null) {
                return ScreenDestination(wanted, target.label.trim().ifEmpty { wanted }, route)
            }
        }
        screensByRef[wanted]?.let { screen ->
            return ScreenDestination(screen.ref, screen.label, screen.route)
        }
        // A seen target whose route is the UnresolvedRoute marker is skipped, so it yields no
        // destination.
        turn.seen[wanted]?.takeIf { it.route !== UnresolvedRoute }?.let { seen ->
            return ScreenDestination(seen.ref, seen.screenLabel, seen.route)
        }
        return null
    }

    private suspend fun screenName(): String? {
        // Cancellation propagates as cancellation; any other failure of the
        // route source degrades to "no name".
        val route = try {
            currentRoute()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            null
        }
        return screenNameOf(route)
    }

    /**
     * A neutral screen name for [route]. Query and path parts are dropped; a
     * known screen resolves to its `AssistantScreen.label`, any other route class
     * to its simple name without the `Route` suffix.
     */
    internal fun screenNameOf(route: String?): String? {
        route ?: return null
        // Example: "a.b.OrderRoute/5?x=1" becomes "a.b.OrderRoute". A blank result gives no name.
        val routeClass = route.substringBefore('?').substringBefore('/').trim().takeIf { it.isNotEmpty() } ?: return null
        screensByRef.values
            .firstOrNull { it.route::class.qualifiedName == routeClass }
            ?.let { return it.label }
        // With no known screen, "a.b.OrderRoute" gives "Order"; a class named just "Route" gives
        // null.
        return routeClass.substringAfterLast('.').removeSuffix("Route").takeIf { it.isNotEmpty() }
    }

    // ---- mapping the terminal reply --------------------------------------------

    private fun save(part: SavedPart, turn: Turn) {
        // The server may send the same undo token again later in the turn:
        // an already-seen token must not log a second "saved".
        val token = part.undo?.token
        // Only the last saved token is compared; a write with no token is always recorded again.
        if (token != null && token == turn.savedToken) return
        val cards = targets.cards(part.cards, 6)
        for (target in cards) turn.seen[target.ref] = target
        val saved = AssistantAnswer(
            id = answerIds.incrementAndGet(),
            question = turn.question,
            text = AssistantEngine.shortText(part.text.trim().ifEmpty { "추가했어요." }),
            cards = cards,
            workedOnScreen = turn.screenUsed,
            undo = part.undo?.let(::undoOf),
        )
        turn.saved = saved
        turn.savedToken = token
        turn.onWriteSaved(saved)
    }

    private fun doneAnswer(part: AnswerPart, turn: Turn): AssistantAnswer {
        // Without an undo of its own, the answer keeps the saved write's undo.
        val prior = turn.saved
        // The answer's own undo wins; failing that, the saved write's undo is kept. A blank token
        // in the answer's undo also falls back to the saved one.
        val undo = part.undo?.let(::undoOf) ?: prior?.undo
        var cards = targets.cards(part.cards, 6)
        if (part.undo == null && prior != null) {
            // The saved cards first, then the new ones, deduped by ref and capped.
            cards = (prior.cards + cards).distinctBy { it.ref }.take(6)
        }
        val screenWork = part.workedOnScreen || turn.screenUsed
        // A screen changed this turn suppresses the show nudge.
        val show = if (turn.screenChanged) null else showOf(part)
        val action = part.confirm?.let(::confirmOf)

        return AssistantAnswer(
            id = answerIds.incrementAndGet(),
            question = turn.question,
            text = AssistantEngine.shortText(part.text),
            cards = cards,
            show = show,
            workedOnScreen = screenWork,
            undo = undo,
            confirm = action,
        )
    }

    private fun showOf(part: AnswerPart): AssistantShow? {
        val show = part.show
        if (show == null || show is JsonNull) return null
        val target = when (show) {
            // A bare ref: the matching card, or a target with only that ref.
            is JsonPrimitive -> {
                // A non-string or blank ref gives no show. An unmatched ref still becomes a bare
                // target.
                val ref = show.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                part.cards.firstOrNull { it.ref.trim() == ref } ?: WireTarget(ref)
            }
            is JsonObject ->
                runCatching { assistantJson.decodeFromJsonElement<WireTarget>(show) }.getOrNull() ?: return null
            else -> return null
        }
        val mapped = targets.map(target) ?: return null
        if (mapped.route === UnresolvedRoute) return null
        return AssistantShow.of(mapped)
    }

    private fun confirmOf(confirm: WireConfirm): AssistantConfirm? {
        // A confirm needs a non-blank token and title; the body may be blank.
        val token = confirm.token.trim().takeIf { it.isNotEmpty() } ?: return null
        val title = confirm.title.trim().takeIf { it.isNotEmpty() } ?: return null
        val body = confirm.body.trim()
        val label = confirm.confirmLabel.trim().ifEmpty { "확인" }
        return AssistantConfirm(
            token,
            title,
            body,
            label,
            confirm.expiresAt,
            DESTRUCTIVE_WORDS.any { word -> word in title || word in confirm.confirmLabel },
        )
    }

    private fun undoOf(undo: WireUndo): AssistantUndo? {
        val token = undo.token.trim().takeIf { it.isNotEmpty() } ?: return null
        val label = undo.label.trim().ifEmpty { "되돌리기" }
        val button = AssistantUndo(label) {
            when (val result = api.undo(token)) {
                is ApiResult.Ok -> result.value.undone
                is ApiResult.Err -> throw IllegalStateException(result.error.code)
            }
        }
        synchronized(lock) {
            undoTokens[button] = token
            // The oldest button is evicted first, and undo then falls back to super.undo for it.
            while (undoTokens.size > MAX_TOKENS) undoTokens.remove(undoTokens.keys.first())
        }
        return button
    }

    override suspend fun undo(answer: AssistantAnswer): UndoOutcome {
        val button = answer.undo ?: return UndoOutcome.Done("이미 지워져서 되돌릴 게 없어요.", false)
        // A button with no stored token, such as an evicted one, is handed to the default undo.
        val token = synchronized(lock) { undoTokens[button] } ?: return super.undo(answer)
        return when (val result = api.undo(token)) {
            is ApiResult.Ok -> UndoOutcome.Done(
                result.value.message.trim().ifEmpty {
                    if (result.value.undone) "되돌렸어요." else "이미 지워져서 되돌릴 게 없어요."
                },
                result.value.undone,
            )
            is ApiResult.Err ->
                if (result.error.retryable) {
                    UndoOutcome.Failed(result.error.message.trim().ifEmpty { "되돌리지 못했어요. 한 번 더 눌러 주세요." })
                } else {
                    UndoOutcome.Done(result.error.message.trim().ifEmpty { "이미 지워져서 되돌릴 게 없어요." }, false)
                }
        }
    }

    override suspend fun confirm(answer: AssistantAnswer): ConfirmOutcome {
        val pending = answer.confirm ?: return ConfirmOutcome.Done(answer)
        return when (val result = api.confirm(pending.token)) {
            is ApiResult.Ok -> {
                val cards = targets.cards(result.value.cards, 6)
                ConfirmOutcome.Done(
                    answer.copy(
                        id = answerIds.incrementAndGet(),
                        text = AssistantEngine.shortText(
                            result.value.message.trim().ifEmpty {
                                if (result.value.done) CONFIRM_DONE else CONFIRM_NOT_DONE
                            },
                        ),
                        cards = cards.ifEmpty { answer.cards },
                        show = null,
                        confirm = null,
                    ),
                )
            }
            is ApiResult.Err ->
                if (result.error.retryable) {
                    ConfirmOutcome.Failed(result.error.message.trim().ifEmpty { CONFIRM_FAILED })
                } else {
                    ConfirmOutcome.Done(
                        answer.copy(
                            id = answerIds.incrementAndGet(),
                            text = result.error.message.trim().ifEmpty { CONFIRM_NOT_DONE },
                            show = null,
                            confirm = null,
                        ),
                    )
                }
        }
    }

    private data class Exchange(val answerId: Long, val q: String, val a: String)
    // This is state for one answer call only, and it is never shared between calls.
    private class Turn(val question: String, val onWriteSaved: (AssistantAnswer) -> Unit) {
        var saved: AssistantAnswer? = null
        var savedToken: String? = null
        var screenUsed = false
        var screenChanged = false

        /**
         * This is keyed by ref, and a later target overwrites an earlier one.
         */
        val seen = LinkedHashMap<String, AssistantTarget>()
    }

    public companion object {
        private const val MAX_PREVIOUS_CHARS = 100
        private const val MAX_TOKENS = 16
        public const val MAX_CLIENT_ROUNDS = 12
        public const val MAX_TIMEOUT_RESENDS = 2
        public const val REASON_TURN_EXPIRED = "turn_expired"
        public const val CANCEL_TIMEOUT_MILLIS = 3_000L
        public const val TIMEOUT_TITLE = "답을 받지 못했어요"
        public const val TIMEOUT_TEXT = "이미 처리됐을 수 있어요. 결과를 확인한 뒤 필요하면 다시 말해 주세요."
        public const val CONFIRM_DONE = "처리했어요."
        public const val CONFIRM_NOT_DONE = "처리하지 못했어요."
        public const val CONFIRM_FAILED = "처리하지 못했어요. 한 번 더 눌러 주세요."
        public const val DEFAULT_MODE = "staff"
        public const val SCREEN_REF_PREFIX = "screen-"
        public const val UNKNOWN_ACTION = "이 휴대폰에서는 할 수 없는 화면 동작이에요."
        public const val SCREEN_FAILED = "화면을 다루는 중 오류가 났어요."
        private const val UNDONE_MARK = "(되돌렸어요)"

        /** Words that mark a confirm title or label as destructive. */
        public val DESTRUCTIVE_WORDS: List<String> =
            listOf("취소", "삭제", "지울", "지우", "거절", "없앨", "없애", "해지", "탈퇴")

        /** Whitespace runs → one space, trimmed: one-line history entries. */
        private fun oneLine(text: String): String = ANY_SPACE.replace(text, " ").trim()

        /** A compact JSON error for an error result's `content`. */
        private fun errorJson(message: String): String =
            buildJsonObject { put("error", message) }.toString()

        private fun badResponse(): AssistantApiError =
            AssistantApiError("bad_response", "서버의 답을 읽지 못했어요. 잠시 후 다시 시도해 주세요.")

        /** Intentionally a no-op. */
        private fun logWarn(message: String) {}

        private val ANY_SPACE = Regex("\\s+")
    }
}

/**
 * A timeout is a network failure with reason "timeout"; every other network failure takes the
 * connection branch.
 */
internal val AssistantApiError.isTimeout: Boolean
    get() = code == "network" && reason == "timeout"

/** Whether the same request may be sent again unchanged. */
internal val AssistantApiError.retryable: Boolean
    get() = httpStatus >= 500 ||
        code in setOf("network", "bad_response", "internal", "upstream", "unknown", "unauthorized") ||
        reason == "busy"

internal fun serverErrorPhase(error: AssistantApiError, question: String?, mode: String): AssistantPhase.Error {
    // The server's own message is shown when present; the hint only fills in
    // when the trimmed message is empty.
    val message = error.message.trim()
    // Branches are tried top to bottom. The timeout branch must stay above the plain network
    // branch, and reason checks win over code checks, so a "busy" reason with an "upstream" code
    // reads as busy. Codes matching nothing, such as "unknown" or "bad_response", get the generic
    // retryable message.
    return when {
        // The request may already have gone through, so the user is told to check first.
        error.isTimeout -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "답을 받지 못했어요",
            message = "이미 처리됐을 수 있어요. 결과를 확인한 뒤 필요하면 다시 말해 주세요.",
            question = question,
        )

        error.code == "network" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "인터넷 연결을 확인해 주세요",
            message = message.ifEmpty { "Wi-Fi나 모바일 데이터를 확인한 뒤 다시 시도해 주세요." },
            question = question,
        )

        // A spent limit is a stop, not a retry, unlike the busy case below.
        error.reason == "limit_reached" -> AssistantPhase.Error(
            kind = AssistantErrorKind.ServerStop,
            title = "AI 사용 한도를 다 썼어요",
            message = message.ifEmpty { "오늘 AI 사용 한도를 다 썼어요. 내일 다시 써 주세요." },
            question = question,
        )

        error.reason == "busy" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "요청이 잠시 많아요",
            message = message.ifEmpty { "잠시 후 다시 시도해 주세요." },
            question = question,
        )

        error.reason == "ai_key_missing" || error.reason == "ai_key_invalid" -> AssistantPhase.Error(
            // Only the admin mode gets the AI-settings kind; every other mode gets a stop.
            kind = if (mode == "admin") AssistantErrorKind.ServerAi
            else AssistantErrorKind.ServerStop,
            title = "지금은 AI 비서를 쓸 수 없어요",
            message = message.ifEmpty { "가게의 AI 설정이 아직 끝나지 않았어요. 가게에 말씀해 주세요." },
            question = question,
        )

        error.reason == "turn_expired" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "시간이 지나서 멈췄어요",
            message = message.ifEmpty { "다시 말해 주세요." },
            question = question,
        )

        // This uses the same fallback text as an expired turn; only the title tells them apart.
        error.reason == "turn_out_of_step" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "질문이 중간에 끊겼어요",
            message = message.ifEmpty { "다시 말해 주세요." },
            question = question,
        )

        error.code == "upstream" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "AI가 잠시 바빠요",
            message = message.ifEmpty { "잠시 후 다시 시도해 주세요." },
            question = question,
        )

        // This has the same wording as the busy reason, but is matched by code.
        error.code == "too_many_attempts" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "요청이 잠시 많아요",
            message = message.ifEmpty { "잠시 후 다시 시도해 주세요." },
            question = question,
        )

        error.code == "forbidden" -> AssistantPhase.Error(
            kind = AssistantErrorKind.ServerStop,
            title = "AI 비서를 쓸 수 없어요",
            message = message.ifEmpty { "이 기능을 쓸 권한이 없어요." },
            question = question,
        )

        // Also reached when the client has no sign-in, since toAssistantError maps that error to
        // this code.
        error.code == "session_revoked" -> AssistantPhase.Error(
            kind = AssistantErrorKind.ServerStop,
            title = "다시 로그인해 주세요",
            message = message.ifEmpty { "로그인이 끝났어요. 다시 로그인해 주세요." },
            question = question,
        )

        else -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "답을 정리하지 못했어요",
            message = message.ifEmpty { "다시 시도하거나 조금 다르게 물어봐 주세요." },
            question = question,
        )
    }
}
