package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.AiToolOutput
import com.velnerio.core.ai.TokenUsage
import com.velnerio.core.ai.ToolChatRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject

/**
 * 엔드포인트별 구현이 공유하는 도구 호출 루프.
 *
 * 모델이 부른 정의된 도구를 실행하고 그 결과를 다음 턴에 돌려준다. [ToolChatRequest.finalToolName] 호출만 남은 턴에서 답을 낸다.
 */
internal object ToolChatLoop {

    /** 루프의 결과. */
    sealed interface Outcome {
        /** 모델이 실행할 도구 없이 턴을 마쳤다. [finalInput] 은 마지막 종료 도구 호출의 입력(없으면 null), [text] 는 그 턴의 텍스트, [toolCalls] 는 실제로 실행된 정의 도구 호출들, [model]·[usage]·[rounds] 는 턴들에서 모은 값이다. */
        class Answered(
            val finalInput: JsonObject?,
            val text: String,
            val toolCalls: List<AiToolCall>,
            val model: String?,
            val usage: TokenUsage = TokenUsage(),
            val rounds: Int = 0,
        ) : Outcome

        /** [ToolChatRequest.maxRounds] 를 다 써도 답이 없다. */
        data object NoAnswer : Outcome

        /** 마감 시간 안에 끝나지 않았다. */
        data object TimedOut : Outcome

        /** 턴 전송이 예외를 던졌다; [error] 가 그 예외다. */
        class TurnFailed(val error: Throwable) : Outcome
    }

    const val DEADLINE_MILLIS = 90_000L

    /**
     * [session] 으로 [request] 의 도구 호출 루프를 돌린다.
     *
     * - 정의된 도구는 [execute] 로 실행하고 그 결과를 다음 턴에 보낸다. 알 수 없는 도구와, 다른 도구와 함께 불린 종료 도구는 오류 결과로 돌려준다.
     * - 도구 실행이 실패하면 [onToolFailed] 를 부르고 오류 결과를 돌려줄 뿐 루프는 계속된다.
     * - [deadlineMillis] 안에 끝나지 않으면 [Outcome.TimedOut].
     */
    suspend fun run(
        session     : ToolSession,
        request     : ToolChatRequest,
        execute     : suspend (AiToolCall) -> AiToolOutput,
        onToolFailed: (AiToolCall, Throwable) -> Unit = { _, _ -> },
        deadlineMillis: Long = DEADLINE_MILLIS,
    ): Outcome = withTimeoutOrNull(deadlineMillis) {
        // The loop never yields null, so a null here can only mean the deadline passed.
        loop(session, request, execute, onToolFailed)
    } ?: Outcome.TimedOut

    private suspend fun loop(
        session    : ToolSession,
        request    : ToolChatRequest,
        execute    : suspend (AiToolCall) -> AiToolOutput,
        onToolFailed: (AiToolCall, Throwable) -> Unit,
    ): Outcome {
        val known  = request.tools.mapTo(HashSet()) { it.name }
        val called = mutableListOf<AiToolCall>()
        var lastModel : String? = null
        var usage     = TokenUsage()
        var rounds    = 0
        var results: List<ToolResultItem> = emptyList()  // 첫 라운드는 빈 결과로 보낸다
        // A maxRounds of 0 or less still sends one turn.
        repeat(request.maxRounds.coerceAtLeast(1)) {
            val turn = try {
                session.send(results)
            } catch (e: CancellationException) {
                // Rethrown so a timeout or outer cancellation is not reported as TurnFailed; the
                // catch-all below would otherwise swallow it.
                throw e
            } catch (e: Throwable) {
                return Outcome.TurnFailed(e)
            }
            // A turn without a model name keeps the last one seen.
            lastModel = turn.model ?: lastModel
            usage += turn.usage
            rounds++
            // 종료 도구 호출이 여럿이면 마지막 호출의 입력을 최종 답으로 쓴다.
            val finalCall = turn.calls.filter { it.name == request.finalToolName }
            val toExecute = turn.calls.filter { it.name != request.finalToolName }
            // A turn with no calls, or with only final-tool calls, ends the loop; called is copied
            // so later turns cannot change the answer.
            if (toExecute.isEmpty()) return Outcome.Answered(finalCall.lastOrNull()?.input, turn.text, called.toList(), lastModel, usage, rounds)
            // Every call, the final tool included, gets a result in the order the model made the
            // calls.
            results = turn.calls.map { call ->
                ToolResultItem(call, when {
                    // The final tool called alongside others is refused, so the model answers only
                    // after seeing those results.
                    call.name == request.finalToolName -> AiToolOutput(ANSWER_AFTER_RESULTS, isError = true)
                    call.name !in known     -> AiToolOutput("알 수 없는 도구예요: ${call.name}", isError = true)
                    else -> {
                        // 실패는 루프를 중단하지 않는다: onToolFailed 로 알리고 오류 결과를 모델에 돌려준다.
                        called += call
                        try { execute(call) } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            onToolFailed(call, e)
                            // The model sees only a generic message; the exception goes to
                            // onToolFailed.
                            AiToolOutput(TOOL_FAILED, isError = true)
                        }
                    }
                })
            }
        }
        // The last round's results are never sent.
        return Outcome.NoAnswer
    }

    const val ANSWER_AFTER_RESULTS =
        "도구 결과를 확인한 뒤 다시 respond를 호출하세요."

    const val TOOL_FAILED =
        "도구 실행 중 오류가 났어요."
}
