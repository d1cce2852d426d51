package com.velnerio.core.ai.internal

/**
 * 도구 루프 러너들이 공유하는 턴 판정 규칙 — OpenAI Responses 출력 항목 선별과
 * Claude Messages 가족의 unfinished 상세 문구.
 */
internal object ToolTurnRules {

    /** 사용자 노출 문구를 한 곳에 모은다. */
    const val CUT_OFF_DETAIL = "응답이 길어서 중간에 끊겼어요."
    const val CONTEXT_FULL_DETAIL = "대화가 너무 길어서 답을 마치지 못했어요."

    /**
     * Claude Messages 가족의 stop_reason에 맞는 상세 문구.
     * 알 수 없는 stop_reason(`null` 포함)은 null.
     */
    fun claudeUnfinishedDetail(stopReason: String?): String? = when (stopReason) {
        "max_tokens" -> CUT_OFF_DETAIL
        "model_context_window_exceeded" -> CONTEXT_FULL_DETAIL
        else -> null
    }

    /**
     * OpenAI Responses 출력 항목 분류 — 추론, 호출 요청, 어시스턴트 메시지, 그 밖의 타입.
     */
    internal enum class ItemKind { REASONING, CALL, MESSAGE, OTHER }

    /**
     * 쓸 수 있는 출력 항목만 남긴다. 끝에 붙은 추론 항목은 버리고, 응답이 미완이면
     * 호출 요청이 하나도 없을 때 null을 돌려준다.
     */
    fun <T> openAiUsableItems(
        items: List<T>,
        responseIncomplete: Boolean,
        kind: (T) -> ItemKind,
        finished: (T) -> Boolean?,
    ): List<T>? {
        val kept = items.filter { item ->
            when (kind(item)) {
                ItemKind.REASONING -> true
                // An explicit finished flag wins; when it is null, the item is kept only if the
                // whole response completed.
                ItemKind.CALL, ItemKind.MESSAGE -> finished(item) ?: !responseIncomplete
                ItemKind.OTHER -> false
            }
        }.toMutableList()
        // Example: [REASONING, MESSAGE, REASONING] becomes [REASONING, MESSAGE]; an all-reasoning
        // list becomes empty.
        while (kept.isNotEmpty() && kind(kept.last()) == ItemKind.REASONING) kept.removeAt(kept.lastIndex)
        // A complete response may return an empty list; an incomplete one returns null unless a
        // call survived.
        if (responseIncomplete && (kept.isEmpty() || kept.none { kind(it) == ItemKind.CALL })) return null
        return kept
    }
}
