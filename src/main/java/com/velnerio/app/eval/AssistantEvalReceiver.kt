/*
 * Runs the golden assistant cases on the device when a broadcast arrives, and reports each result
 * to logcat. onReceive checks the action and the application, refuses to start while an earlier
 * run's Job is still active, turns the extras into model, effort, tag and a case filter, and then
 * launches runCases on the shared background scope. For every case, runCases builds a fresh
 * AssistantEngine around a runner that records results, replays the case's earlier turns, and asks
 * the question. It then scores the answer with AssistantEvalScoring, undoes any write, and logs
 * one JSON line. A summary line closes the run.
 */
package com.velnerio.app.eval

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.velnerio.app.FlexApplication
import com.velnerio.app.navigation.AllRoute
import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.AiToolOutput
import com.velnerio.core.ai.ToolChatEffort
import com.velnerio.core.ai.ToolChatRequest
import com.velnerio.core.ai.ToolChatResult
import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.feature.assistant.AssistantAiSettings
import com.velnerio.feature.assistant.AssistantEngine
import com.velnerio.feature.assistant.ToolChatRunner
import com.velnerio.feature.contract.assistant.ContractAssistantEval
import com.velnerio.feature.grip.GripFeature
import com.velnerio.feature.inventory.assistant.InventoryAssistantEval
import java.time.Clock
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Error text is cut to its first 160 characters so one failure cannot swell the log line; a
 * shorter string is kept unchanged.
 */
private fun AiError.detail(): String = toString().take(160)

/**
 * On-device eval harness for the assistant: a broadcast receiver that runs the eval cases through an
 * [AssistantEngine] and logs one JSON line per case under the `FLEXEVAL` tag.
 *
 * Run:
 *
 *   adb shell am broadcast -a com.velnerio.app.ASSIST_EVAL \
 *       --es tag before                                                 # all cases
 *   adb shell am broadcast -a com.velnerio.app.ASSIST_EVAL \
 *       --es tag probe --es cases id1,id2                               # just the named cases
 *
 *   adb logcat -d -s FLEXEVAL:I                                         # full detail per case
 *
 * Extras: [EXTRA_TAG] (defaults to `run`), [EXTRA_EFFORT] (defaults LOW), [EXTRA_MODEL] (defaults to
 * the account's model, logged as `account`), [EXTRA_CASES] (comma-separated case ids; default: all).
 */
class AssistantEvalReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != ACTION) return
        // The AiService comes from FlexApplication's container, so under any other Application
        // class the broadcast is silently dropped.
        val app = context.applicationContext as? FlexApplication ?: return
        // A run outlives this receiver, so guard against a second broadcast launching a concurrent one.
        if (running?.isActive == true) {
            // The refusal is logged in the same "FLEXEVAL done" form as a finished run, with
            // ok=false, and no cases run.
            Log.w(TAG, "FLEXEVAL done ok=false (a run is still going)")
            return
        }
        // A missing or blank model becomes null, which the start and per-case lines log as
        // "account".
        val claudeModel = intent.getStringExtra(EXTRA_MODEL)?.trim()?.ifEmpty { null }
        // LOW is used whenever fromApiValue yields null for the given string, including when the
        // extra is absent.
        val effort = ToolChatEffort.fromApiValue(intent.getStringExtra(EXTRA_EFFORT)) ?: ToolChatEffort.LOW
        val tag = intent.getStringExtra(EXTRA_TAG)?.trim()?.ifEmpty { null } ?: "run"
        // For example, "inv-date, ct-when,," gives {inv-date, ct-when}. An absent extra gives
        // null, meaning all cases. A value of only commas gives an empty set, so no case runs.
        val ids = intent.getStringExtra(EXTRA_CASES)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
        // Cases keep the order of AssistantEvalCases.all, not the order in the extra; ids that
        // match no case are ignored.
        val cases = AssistantEvalCases.all.filter { ids == null || it.id in ids }
        running = scope.launch {
            runCases(app.container.aiService, AssistantAiSettings(claudeModel, effort), tag, cases)
        }
    }

    private suspend fun runCases(ai: AiService, settings: AssistantAiSettings, tag: String, cases: List<AssistantEvalCase>) {
        Log.i(TAG, "FLEXEVAL start tag=$tag model=${settings.claudeModel ?: "account"} " +
            "effort=${settings.effort.apiValue} cases=${cases.size}")
        // passed counts cases whose score passed, answered counts Ok results, and skipped counts
        // cases missing required tools. Skipped cases are left out of the pass denominator.
        var passed = 0
        var answered = 0
        var skipped = 0
        val startedAt = SystemClock.elapsedRealtime()
        // Cases run one after another, so a write and its undo finish before the next case starts.
        cases.forEach { case ->
            var captured: ToolChatResult? = null
            var requestError: AiError? = null
            // Records the last tool-chat result or error so the log can report rounds, usage and tools.
            val runner = object : ToolChatRunner {
                // Every model call from the engine goes through here, earlier turns included, so
                // captured and requestError always hold the latest call.
                override suspend fun run(
                    request: ToolChatRequest,
                    toolHandler: suspend (AiToolCall) -> AiToolOutput,
                ): AiResult<ToolChatResult> = ai.chatWithTools(request, toolHandler)
                    .also {
                        when (it) {
                            is AiResult.Ok -> captured = it.value
                            is AiResult.Err -> requestError = it.error
                        }
                    }
            }
            // A new engine per case keeps one case's conversation out of the next.
            val engine = AssistantEngine(
                runner = runner,
                features = evalAssistants(),
                screens = appScreens,
                clock = EVAL_CLOCK,
                aiSettings = { settings },
            )
            // Tools such as add_stock exist only if a registered feature exposes them. Without
            // them, a case like stock-add is skipped rather than failed.
            val missingTools = case.requiresTools.filterNot { it in engine.toolNames }
            if (missingTools.isNotEmpty()) {
                skipped++
                Log.i(TAG, "FLEXEVAL " + buildJsonObject {
                    put("tag", tag)
                    put("case", case.id)
                    put("skipped", "missing tools: ${missingTools.joinToString(",")}")
                }.toString())
                // Acts as continue: it moves on to the next case.
                return@forEach
            }
            // Ask the case's earlier turns on the same engine first, keeping each answer for the log.
            val beforeAnswers = case.before.mapIndexed { index, previousQuestion ->
                val previous = runCatching { engine.ask(previousQuestion, inContext = index > 0) }.getOrNull()
                (previous as? AiResult.Ok)?.value?.text
            }
            // Clears whatever the earlier turns recorded, so the log and scoring describe only the
            // case's own question.
            captured = null
            requestError = null
            // The timing covers the final question only, not the replayed earlier turns.
            val started = SystemClock.elapsedRealtime()
            // A crash in one case must not take the whole run down — log it and carry on.
            val result = try {
                // inContext is true only when earlier turns exist, so a single-turn case starts
                // with no conversation.
                engine.ask(case.question, inContext = case.before.isNotEmpty())
            } catch (t: Throwable) {
                Log.e(TAG, "FLEXEVAL case ${case.id} crashed", t)
                null
            }
            val ms = SystemClock.elapsedRealtime() - started
            // Both an Err result and a crash (result null) leave outcome null, which counts as
            // unanswered.
            val outcome = (result as? AiResult.Ok)?.value
            val response = captured
            if (outcome != null) answered++
            val eval = EvalOutcome(
                answered = outcome != null,
                rawAnswer = response?.let(AssistantEvalScoring::rawAnswerOf),
                answer = outcome?.text,
                show = outcome?.show?.ref,
                tools = response?.toolCalls?.map { it.name }.orEmpty(),
                undoOffered = outcome?.undo != null,
            )
            // Scoring compares the case's EvalExpect with this outcome and returns a pass flag
            // plus the names of the checks that failed.
            val scored = AssistantEvalScoring.score(case, eval)
            if (scored.passed) passed++
            // Undo the case's writes so later cases see the same data.
            val undoneOk = outcome?.undo?.let { undo ->
                runCatching { undo.run() }.getOrNull()
            }
            // The engine's own Err takes priority. Otherwise the last error the runner recorded
            // for this question is reported, even if the engine still returned Ok or threw.
            val error = (result as? AiResult.Err)?.error ?: requestError
            Log.i(TAG, "FLEXEVAL " + buildJsonObject {
                put("tag", tag)
                put("case", case.id)
                put("question", case.question)
                put("ok", outcome != null)
                put("pass", scored.passed)
                put("failed", JsonArray(scored.failed.map { JsonPrimitive(it) }))
                put("ms", ms)
                // Rounds and token counts fall back to 0 when no tool-chat result was captured.
                put("rounds", response?.rounds ?: 0)
                put("in", response?.usage?.inputTokens ?: 0L)
                put("out", response?.usage?.outputTokens ?: 0L)
                put("cache_read", response?.usage?.cacheReadTokens ?: 0L)
                put("cache_write", response?.usage?.cacheWriteTokens ?: 0L)
                // The model the service reports wins, then the requested model, then "account".
                put("model", response?.model ?: settings.claudeModel ?: "account")
                put("effort", settings.effort.apiValue)
                if (case.before.isNotEmpty()) {
                    put("before", buildJsonArray {
                        // Each earlier question is paired with its answer; the answer is null when
                        // that turn failed or threw, and it appears as JSON null.
                        case.before.zip(beforeAnswers).forEach { (question, answer) ->
                            add(buildJsonObject {
                                put("question", question)
                                put("answer", JsonPrimitive(answer))
                            })
                        }
                    })
                }
                put("tools", buildJsonArray {
                    response?.toolCalls?.forEach {
                        add(buildJsonObject { put("name", it.name); put("input", it.input) })
                    }
                })
                // A null string becomes JsonNull here, so absent values still appear as keys.
                put("raw_answer", JsonPrimitive(eval.rawAnswer))
                put("answer", JsonPrimitive(outcome?.text))
                put("show", JsonPrimitive(outcome?.show?.ref))
                put("cards", JsonArray((outcome?.cards ?: emptyList()).map { JsonPrimitive(it.ref) }))
                // Null when no undo was offered or when running it threw; otherwise whatever
                // undo.run returned.
                put("undo", JsonPrimitive(undoneOk))
                put("error", JsonPrimitive(error?.detail()))
            }.toString())
        }
        // Example: 24 cases with 2 skipped and 18 passing log passed=18/22.
        Log.i(TAG, "FLEXEVAL done tag=$tag answered=$answered passed=$passed/${cases.size - skipped} " +
            "skipped=$skipped total_ms=${SystemClock.elapsedRealtime() - startedAt}")
    }

    /** The feature assistants the eval runs against. */
    private fun evalAssistants(): List<FeatureAssistant> = listOf(
        InventoryAssistantEval.assistant(),
        ContractAssistantEval.assistant(),
        GripFeature().assistant,
    )

    // The Job and scope live here because each broadcast may get a new receiver instance, so
    // per-instance fields would not detect an active run.
    companion object {
        // Must equal the -a value given to "am broadcast".
        const val ACTION = "com.velnerio.app.ASSIST_EVAL"
        private const val EXTRA_TAG = "tag"
        private const val EXTRA_CASES = "cases"
        private const val EXTRA_EFFORT = "effort"
        private const val EXTRA_MODEL = "model"
        // Serves both as the logcat tag and as the prefix of every line.
        const val TAG = "FLEXEVAL"
        // SupervisorJob stops one failed run from cancelling the scope for later broadcasts;
        // Default keeps the model calls off the main thread, and onReceive returns without waiting
        // for the run.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // @Volatile makes a later broadcast's isActive check see the Job stored by the previous
        // one.
        @Volatile private var running: Job? = null
        // The eval's fixed "now": 10:00 Seoul time on `InventoryAssistantEval.TODAY`.
        private val EVAL_CLOCK = Clock.fixed(
            InventoryAssistantEval.TODAY.atTime(10, 0).atZone(ZoneId.of("Asia/Seoul")).toInstant(),
            ZoneId.of("Asia/Seoul"),
        )
        // Screens the assistant may navigate to during the eval, as id, label and route.
        private val appScreens = listOf(
            AssistantScreen("screen-home", "홈", AppRoutes.Home),
            AssistantScreen("screen-ai-account", "AI 계정 설정", AppRoutes.AiAccount()),
            AssistantScreen("screen-settings", "설정", AppRoutes.Settings),
            AssistantScreen("screen-all", "전체", AllRoute),
        )
    }
}
