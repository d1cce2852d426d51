package com.velnerio.app.eval

/** 실패한 검사 항목 목록으로 이뤄진 채점 결과다. */
internal data class EvalScore(
    val failed: List<String>,
) {
    /**
     * True only when no check failed.
     */
    val passed: Boolean get() = failed.isEmpty()
}
