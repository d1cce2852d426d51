package com.velnerio.app.eval

/**
 * With all defaults, only the answered, length and meta-phrase checks apply.
 */
data class EvalExpect(
    /** 반드시 호출되어야 하는 도구. */
    val tools: List<String> = emptyList(),
    /** 정확히 한 번 호출되어야 하는 도구. */
    val onceTools: List<String> = emptyList(),
    /** 이 턴에서 절대 호출되면 안 되는 도구. */
    val forbiddenTools: List<String> = emptyList(),
    /** 도구 호출이 없어야 한다. */
    val noTools: Boolean = false,
    val show: ShowExpect = ShowExpect.Any,
    /** 각 내부 리스트마다 그 안의 문자열 중 하나 이상이 답변에 나와야 한다. */
    val mentions: List<List<String>> = emptyList(),
    val notMentions: List<String> = emptyList(),
    /** true: UNDO 제안이 나가야 한다 / false: 제안되면 안 된다 / null: 검사 안 함. */
    val undo: Boolean? = null,
)
