package com.velnerio.app.eval

/** 채점할 실제 턴의 결과를 요약한 값이다. */
internal data class EvalOutcome(
    /** 턴이 답변으로 끝났는지. */
    val answered: Boolean,
    /** 최종 입력에 담긴 원문 답변. 없으면 null. */
    val rawAnswer: String?,
    /** 사용자에게 보이는 답변. */
    val answer: String?,
    val show: String?,
    val tools: List<String>,
    /** 되돌리기가 제안되었는지. */
    val undoOffered: Boolean,
)
