package com.velnerio.core.ai

/**
 * tool 실행 결과. [isError]는 실패한 호출인지 나타낸다.
 */
data class AiToolOutput(
    val content: String,
    val isError: Boolean = false,
)
