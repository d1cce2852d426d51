package com.velnerio.core.ai.ui

/**
 * AI 오류를 화면에 보여줄 문구.
 * [stepsTitle]/[steps]는 사용자가 따라 할 수 있는 복구 조치가 있을 때만 채운다(없으면 둘 다
 * null/빈 리스트). [note]는 단계와 별개로 붙는 한 줄 안내.
 */
data class AiErrorCopy(
    val summary: String,
    val stepsTitle: String? = null,
    val steps: List<String> = emptyList(),
    val note: String? = null,
)
