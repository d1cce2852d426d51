/*
 * Grades one assistant eval turn against its expectations and collects a label for every failed
 * check rather than stopping at the first one. score compares the answer text, tool-call list,
 * show value and undo flag in EvalOutcome with the matching fields of EvalExpect. Text checks
 * remove all whitespace from both sides before substring matching. rawAnswerOf takes an answer
 * string from a ToolChatResult, preferring the final input's answer field.
 */
package com.velnerio.app.eval

import com.velnerio.core.ai.ToolChatResult
import com.velnerio.feature.assistant.AnswerLength
import kotlinx.serialization.json.JsonPrimitive

/**
 * 답변·함수 호출에서 기능 결함과 답변 품질 결함을 표시한다.
 */
internal object AssistantEvalScoring {
    /**
     * 답변에 나오면 메타 발화로 보고 실패 처리하는 표현.
     */
    val META_PHRASES = listOf(
        "이전 답", "앞의 답", "앞선 답", "앞서 드린", "아까 드린",
        "아까 답", "먼저 드린", "방금 드린",
        "실제로 조회", "실제로 찾아보", "실제로 확인하지", "확인하지 않고",
        "확인한 건 아니", "확인한 것은 아니",
        "믿지 마", "신뢰하지", "정정할", "정정하",
        "잘못 말씀", "잘못 안내",
    )

    /** 기대값과 실제 턴 결과를 비교해 실패한 검사 항목을 모은다. */
    fun score(
        case: AssistantEvalCase,
        outcome: EvalOutcome,
    ): EvalScore {
        val failed = mutableListOf<String>()
        if (!outcome.answered) failed += "answered"
        // The length check uses rawAnswer when it is present and falls back to answer; if both are
        // null it checks an empty string.
        val answer = (outcome.rawAnswer ?: outcome.answer).orEmpty().trim()
        if (outcome.answered && !AnswerLength.isShort(answer)) failed += "short(${AnswerLength.sentences(answer).size} sentences, ${answer.length} chars)"
        // Both texts are joined, so a phrase found in either one counts; with whitespace removed,
        // "a b" and "ab" both match "ab".
        val visible = normalize(listOfNotNull(outcome.rawAnswer, outcome.answer).joinToString(" "))
        // Only the first matching phrase in list order is reported, giving at most one no_meta
        // label.
        val phrase = META_PHRASES.firstOrNull { visible.contains(normalize(it)) }
        if (phrase != null) failed += "no_meta($phrase)"
        val expect = case.expect
        for (tool in expect.tools) {
            if (tool !in outcome.tools) failed += "tool:$tool"
        }
        for (tool in expect.onceTools) {
            // Duplicate calls are counted; tools [x, x] gives once:x(2), and a missing x gives
            // once:x(0).
            val count = outcome.tools.count { it == tool }
            if (count != 1) failed += "once:$tool($count)"
        }
        for (tool in expect.forbiddenTools) {
            if (tool in outcome.tools) failed += "forbidden:$tool"
        }
        if (expect.noTools && outcome.tools.isNotEmpty()) {
            failed += "no_tools(${outcome.tools.joinToString(",")})"
        }
        showFailure(expect.show, outcome.show)?.let { failed += it }
        // A group fails only when none of its alternatives appears.
        for (group in expect.mentions) {
            if (group.none { visible.contains(normalize(it)) }) failed += "mention:${group.joinToString("|")}"
        }
        for (forbidden in expect.notMentions) {
            if (visible.contains(normalize(forbidden))) failed += "not_mention:$forbidden"
        }
        // A null undo expectation skips this check entirely.
        when (expect.undo) {
            true -> if (!outcome.undoOffered) failed += "undo"
            false -> if (outcome.undoOffered) failed += "no_undo"
            null -> Unit
        }
        return EvalScore(failed)
    }

    /**
     * 최종 입력의 `answer` 문자열이 비어 있지 않으면 그것을, 아니면 결과 텍스트를 돌려준다.
     */
    fun rawAnswerOf(result: ToolChatResult): String {
        // A missing key or a non-string primitive yields null, which falls back to result.text.
        val requested = (result.finalInput?.get("answer") as? JsonPrimitive)
            ?.takeIf(JsonPrimitive::isString)
            ?.content
        return if (requested.isNullOrBlank()) result.text else requested
    }

    /**
     * Returns null on success; for Prefix, a null show fails with "null" written into the label.
     */
    private fun showFailure(expect: ShowExpect, show: String?): String? = when (expect) {
        ShowExpect.Any -> null
        ShowExpect.None -> if (show != null) "show:none($show)" else null
        ShowExpect.Some -> if (show == null) "show:some" else null
        is ShowExpect.Prefix -> if (show != null && show.startsWith(expect.prefix)) null
        else "show:${expect.prefix}(${show ?: "null"})"
    }

    private val SPACES = Regex("\\s+")

    private fun normalize(text: String): String = text.replace(SPACES, "")

}
