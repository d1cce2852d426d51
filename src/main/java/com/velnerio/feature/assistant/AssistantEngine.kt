/*
 * Answers one assistant question per turn by running a tool chat through a ToolChatRunner. turn
 * builds the request from the system prompt, the remembered conversation and all tools, then gives
 * execute to the runner. execute sends each call either to the screen tools or to a feature tool,
 * recording the targets it returned and any undo. When the model calls the final respond tool,
 * answerOf builds the answer from that tool's input. A failed chat still returns the write answer
 * if one was saved. The short history is shared state guarded by lock and is cleared after three
 * idle minutes or when a question starts a new conversation.
 */
package com.velnerio.feature.assistant

import com.velnerio.core.ai.AiFeature
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.AiTool
import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.AiToolOutput
import com.velnerio.core.ai.ToolChatRequest
import com.velnerio.core.ai.ToolChatResult
import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.AssistantTarget
import com.velnerio.core.ui.assistant.AssistantTool
import com.velnerio.core.ui.assistant.AssistantUndo
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.feature.assistant.screen.ScreenDestination
import com.velnerio.feature.assistant.screen.ScreenTools
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The on-device assistant brain (local mode): one tool chat per question over the features' tools,
 * the screen tools and [AssistantPrompt.respondTool], through [runner]. The respond input becomes an
 * [AssistantAnswer]: its text shortened, its cards and show resolved against the refs the tools
 * returned this turn, and one undo for everything the turn saved. Follow-ups carry the last two
 * answers ([ConversationTurn]) until three minutes after the last one.
 */
class AssistantEngine(
    private val runner: ToolChatRunner,
    features: List<FeatureAssistant>,
    screens: List<AssistantScreen>,
    private val tools: ScreenTools? = null,
    private val clock: Clock = Clock.system(SEOUL),
    private val aiSettings: () -> AssistantAiSettings = { AssistantAiSettings() },
) : AssistantBrain {

    /** The app's shape: the account's [AiService] runs the chat. */
    constructor(
        ai: AiService,
        assistants: List<FeatureAssistant>,
        appScreens: List<AssistantScreen>,
        tools: ScreenTools?,
    ) : this(runner = runnerOf(ai), features = assistants, screens = appScreens, tools = tools)

    // Each feature's tools are read inside runCatching, so a feature that throws only loses its
    // own tools. For duplicate names the first tool is kept.
    private val featureTools: List<AssistantTool> =
        features.flatMap { runCatching { it.tools }.getOrElse { emptyList() } }.distinctBy { it.name }
    // A feature whose promptGuide throws adds no guide.
    private val guides: List<String> = features.mapNotNull { runCatching { it.promptGuide }.getOrNull() }

    // Feature screens first, then the app's; the first registration of a ref wins.
    override val screens: List<AssistantScreen> =
        (features.flatMap { runCatching { it.screens }.getOrElse { emptyList() } } + screens).distinctBy { it.ref }

    /** Every tool the model can call, the final respond tool aside. */
    val toolNames: Set<String> = featureTools.map { it.name }.toSet() + tools?.names.orEmpty()

    // Write tools are described through writeToolDescription. The respond tool always comes last,
    // after the feature and screen tools.
    private val aiTools: List<AiTool> =
        featureTools.map { tool ->
            AiTool(tool.name, if (tool.writes) AssistantPrompt.writeToolDescription(tool.description) else tool.description, tool.inputSchema)
        } + tools?.aiTools.orEmpty() + AssistantPrompt.respondTool

    override val canOperateScreen: Boolean get() = tools != null

    // lock guards history and lastAnswerAtMillis. answerIds is atomic and is used outside the
    // lock.
    private val lock = Any()
    private val history = ArrayDeque<ConversationTurn>()
    // Long.MIN_VALUE means no answer is remembered. expireLocked tests for it before subtracting,
    // so no time gap is computed from it.
    private var lastAnswerAtMillis = Long.MIN_VALUE
    // Ids grow with every answer made, including interim write answers and undone copies.
    private val answerIds = AtomicLong(0)

    /** A write a tool saved this turn, with the undo its feature handed over. */
    class SavedWrite(val tool: String, val undo: AssistantUndo, val targets: List<AssistantTarget>)

    // Scratch state for one question, created once per call to turn. seen maps each ref a tool
    // returned to its target, and a later target with the same ref replaces the earlier one. saved
    // holds the latest interim write answer.
    private class Turn(val question: String) {
        val seen = LinkedHashMap<String, AssistantTarget>()
        val writes = mutableListOf<SavedWrite>()
        var saved: AssistantAnswer? = null
        var screenUsed = false
        var screenChanged = false
    }

    override fun resetHistory() {
        synchronized(lock) {
            history.clear()
            lastAnswerAtMillis = Long.MIN_VALUE
        }
    }

    // Only a remembered turn with that id is marked. After expiry or a reset, nothing changes.
    override fun markUndone(answerId: Long) {
        synchronized(lock) {
            val index = history.indexOfFirst { it.answerId == answerId }
            if (index >= 0) history[index] = history[index].copy(undone = true)
        }
    }

    // The copy gets a new id and keeps the question but clears cards, show, undo and confirm, so
    // the undone answer offers no further actions.
    override fun undoneAnswer(answer: AssistantAnswer, text: String): AssistantAnswer {
        markUndone(answer.id)
        return answer.copy(id = answerIds.incrementAndGet(), text = text, cards = emptyList(), show = null, undo = null, confirm = null)
    }

    // A non-null runner replaces the engine's own runner for this call only. An error is mapped
    // with the trimmed question.
    override suspend fun answer(
        question: String,
        continueConversation: Boolean,
        onProgress: (String) -> Unit,
        runner: ToolChatRunner?,
        onScreenWork: () -> Unit,
        onWriteSaved: (AssistantAnswer) -> Unit,
    ): AssistantReply =
        when (val result = turn(question, continueConversation, runner ?: this.runner, onProgress, onScreenWork, onWriteSaved)) {
            is AiResult.Ok -> AssistantReply.Answered(result.value)
            is AiResult.Err -> AssistantReply.Failed(aiErrorPhase(result.error, question.trim()))
        }

    /** One question; [inContext] continues the conversation. */
    suspend fun ask(question: String, inContext: Boolean = false): AiResult<AssistantAnswer> =
        turn(question, inContext, runner, {}, {}, {})

    private suspend fun turn(
        question: String,
        continueConversation: Boolean,
        runner: ToolChatRunner,
        onProgress: (String) -> Unit,
        onScreenWork: () -> Unit,
        onWriteSaved: (AssistantAnswer) -> Unit,
    ): AiResult<AssistantAnswer> {
        // A new conversation clears history before conversation() reads it for the prompt, so
        // earlier turns never reach the model.
        if (!continueConversation) resetHistory()
        val turn = Turn(question.trim())
        // Read once per turn. Only a set claudeModel produces an entry in models; otherwise the
        // map is empty.
        val settings = aiSettings()
        val request = ToolChatRequest(
            instructions = AssistantPrompt.systemPrompt(
                today = LocalDate.now(clock),
                guides = guides,
                screens = screens,
                hasTools = featureTools.isNotEmpty(),
                screenTools = tools != null,
                writeTools = featureTools.filter { it.writes }.map { it.name },
                conversation = conversation(),
            ),
            userText = turn.question,
            tools = aiTools,
            finalToolName = AssistantPrompt.RESPOND_TOOL,
            models = settings.claudeModel?.let { mapOf(AiProvider.CLAUDE to it) }.orEmpty(),
            effort = settings.effort,
            feature = AiFeature.ASSISTANT,
        )
        // The runner calls execute for each tool call the model makes. On an error, a write saved
        // earlier in the turn is still returned as the answer; otherwise the error is returned as
        // is.
        val answer = when (val result = runner.run(request) { call -> execute(call, turn, onProgress, onScreenWork, onWriteSaved) }) {
            is AiResult.Ok -> answerOf(result.value, turn)
            // A write saved before the failure is still answered as saved.
            is AiResult.Err -> turn.saved ?: return result
        }
        // Only answers that are returned get remembered, including the saved write used after a
        // failure.
        remember(answer)
        return AiResult.Ok(answer)
    }

    private suspend fun execute(
        call: AiToolCall,
        turn: Turn,
        onProgress: (String) -> Unit,
        onScreenWork: () -> Unit,
        onWriteSaved: (AssistantAnswer) -> Unit,
    ): AiToolOutput {
        val screenTools = tools
        // Screen tools are checked first, so a feature tool with the same name as a screen tool is
        // never reached.
        if (screenTools != null && screenTools.has(call.name)) {
            // first is true only for the first screen call of this turn.
            val first = !turn.screenUsed
            turn.screenUsed = true
            onScreenWork()
            onProgress(screenTools.progressLabel(call.name))
            // Cancellation is rethrown so it is not turned into a tool error; other failures
            // become an error output the model can read. The finally block marks the screen as
            // changed even when the call failed, and resets the progress label.
            return try {
                screenTools.run(call, first, { ref -> destinationOf(ref, turn) }, ::screenNameOf)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                errorOutput("화면을 다루는 중 오류가 났어요.")
            } finally {
                if (screenTools.changesScreen(call.name)) turn.screenChanged = true
                onProgress(TIDYING)
            }
        }
        // An unknown tool name gets an error output instead of an exception, so the chat can go
        // on.
        val tool = featureTools.firstOrNull { it.name == call.name } ?: return errorOutput("알 수 없는 도구예요: ${call.name}")
        onProgress(tool.progressLabel)
        val result = try {
            tool.run(call.input)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            // A failing feature tool returns its error output straight away. The finally block
            // still resets the progress label first.
            return errorOutput("기록을 찾지 못했어요. 잠시 후 다시 시도해 주세요.")
        } finally {
            onProgress(TIDYING)
        }
        for (target in result.targets) turn.seen[target.ref] = target
        // Only a result with an undo counts as a write. Each write builds an interim answer with
        // all of this turn's write cards and one combined undo, and onWriteSaved gets it at once,
        // before the model has finished.
        result.undo?.let { undo ->
            turn.writes += SavedWrite(tool.name, undo, result.targets)
            val saved = AssistantAnswer(
                id = answerIds.incrementAndGet(),
                question = turn.question,
                text = "추가했어요.",
                cards = writeCards(turn),
                workedOnScreen = turn.screenUsed,
                undo = undoOf(turn),
            )
            turn.saved = saved
            onWriteSaved(saved)
        }
        // The tool's data is sent back to the model as JSON text.
        return AiToolOutput(result.data.toString())
    }

    // The text is the respond input's answer when it is a non-blank string, else the model's plain
    // text. Cards list the write targets first, then the refs the model named that tools returned
    // this turn with a card; unknown refs are dropped, duplicates merged, and the list is capped
    // at MAX_CARDS. For example, with write target A and model refs " B", "A", "C" where C was
    // never seen, the cards are A then B.
    private fun answerOf(result: ToolChatResult, turn: Turn): AssistantAnswer {
        val input = result.finalInput
        val text = input.string("answer")?.takeIf { it.isNotBlank() } ?: result.text
        val refs = (input?.get("cards") as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim() }
        val cards = (writeCards(turn) + refs.mapNotNull { turn.seen[it] }.filter { it.card != null })
            .distinctBy { it.ref }
            .take(AssistantPrompt.MAX_CARDS)
        // A screen the tools already changed is not opened again.
        val show = if (turn.screenChanged) null else input.string("show")?.trim()?.let { showOf(it, turn) }
        return AssistantAnswer(
            id = answerIds.incrementAndGet(),
            question = turn.question,
            text = shortText(text),
            cards = cards,
            show = show,
            workedOnScreen = turn.screenUsed,
            undo = undoOf(turn),
        )
    }

    private fun writeCards(turn: Turn): List<AssistantTarget> =
        turn.writes.flatMap { it.targets }.filter { it.card != null }.distinctBy { it.ref }

    // The writes are copied, so an undo already handed out is not changed by later writes. The
    // label comes from the newest write, and running it undoes every write of the turn.
    private fun undoOf(turn: Turn): AssistantUndo? {
        val writes = turn.writes.toList()
        if (writes.isEmpty()) return null
        return AssistantUndo(writes.last().undo.label) { undoAll(writes.map { it.undo }) }
    }

    private fun showOf(ref: String, turn: Turn): AssistantShow? {
        // A seen target is used only when its route is resolved, checked by identity against
        // UnresolvedRoute. Otherwise a registered screen with that ref is used, or null when
        // neither exists.
        turn.seen[ref]?.takeIf { it.route !== UnresolvedRoute }?.let { return AssistantShow.of(it) }
        return screens.firstOrNull { it.ref == ref }?.let { AssistantShow.of(it) }
    }

    private fun destinationOf(ref: String, turn: Turn): ScreenDestination? =
        showOf(ref.trim(), turn)?.let { ScreenDestination(it.ref, it.label, it.route) }

    /**
     * A neutral name for [route]: a known screen's label, else the route class's simple name
     * without its `Route` suffix; query and path parts are dropped.
     */
    fun screenNameOf(route: String?): String? {
        // The text before '?' and then before '/' is matched against each screen route's qualified
        // class name. For example, "a.b.NoteRoute/12?x=1" becomes "a.b.NoteRoute"; with no
        // matching screen the result is "Note", and a bare "Route" gives null.
        val routeClass = route?.substringBefore('?')?.substringBefore('/')?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        screens.firstOrNull { it.route::class.qualifiedName == routeClass }?.let { return it.label }
        return routeClass.substringAfterLast('.').removeSuffix("Route").takeIf { it.isNotEmpty() }
    }

    private fun conversation(): List<ConversationTurn> = synchronized(lock) {
        // Expiry is checked before reading, so stale turns never reach the prompt.
        expireLocked(clock.millis())
        history.toList()
    }

    private fun remember(answer: AssistantAnswer) {
        synchronized(lock) {
            val now = clock.millis()
            // Stale turns are dropped before the new one is added. At most MAX_TURNS stay, oldest
            // dropped first, and the three-minute window restarts from now.
            expireLocked(now)
            history.addLast(ConversationTurn.of(answer))
            while (history.size > MAX_TURNS) history.removeFirst()
            lastAnswerAtMillis = now
        }
    }

    private fun expireLocked(now: Long) {
        // The history is cleared only when more than 180000 ms have passed since the last answer,
        // so an answer exactly three minutes later still continues.
        if (lastAnswerAtMillis != Long.MIN_VALUE && now - lastAnswerAtMillis > HISTORY_MILLIS) {
            history.clear()
            lastAnswerAtMillis = Long.MIN_VALUE
        }
    }

    companion object {
        /**
         * The default clock's zone, which decides the date given to the prompt as today.
         */
        private val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")
        private const val MAX_TURNS = 2
        private const val HISTORY_MILLIS = 180_000L
        private const val TIDYING = "답을 정리하고 있어요"

        /** An answer as it is shown and spoken: list markers folded into the sentence, then shortened. */
        fun shortText(text: String): String = AnswerLength.shorten(AnswerLength.stripListMarkers(text))

        /** Runs [undos] newest first; true when any of them reverted something. */
        suspend fun undoAll(undos: List<AssistantUndo>): Boolean {
            var any = false
            // Every undo runs even after one returns false; any true result makes the whole call
            // true. An exception from one undo stops the ones after it.
            for (undo in undos.asReversed()) if (undo.run()) any = true
            return any
        }

        private fun runnerOf(ai: AiService) = object : ToolChatRunner {
            override suspend fun run(request: ToolChatRequest, execute: suspend (AiToolCall) -> AiToolOutput) =
                ai.chatWithTools(request, execute)
        }

        /**
         * The message is wrapped as a JSON object with a single error field and returned as tool
         * output, so the chat itself does not fail.
         */
        private fun errorOutput(message: String) = AiToolOutput(buildJsonObject { put("error", message) }.toString(), true)

        /**
         * Returns null for a null object, a missing key, a non-primitive value or a primitive that
         * is not a string, so a number sent as answer is ignored.
         */
        private fun JsonObject?.string(key: String): String? =
            (this?.get(key) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
    }
}
