package com.velnerio.core.ai

import kotlinx.serialization.json.JsonObject

/**
 * 도구 호출 루프 결과. Android 의존 없음 — 순수 Kotlin 데이터.
 *
 * @property finalInput 확정 도구가 받은 입력. 없으면 null.
 * @property text 텍스트 응답.
 * @property toolCalls 실행된 도구 호출 기록.
 * @property provider 실제 호출된 provider.
 * @property model 실제 호출된 model.
 * @property elapsedMillis 소요 ms.
 * @property usage 토큰 사용량.
 */
data class ToolChatResult(
    val finalInput: JsonObject?,
    val text: String,
    val toolCalls: List<AiToolCall>,
    val provider: AiProvider,
    val model: String,
    val elapsedMillis: Long,
    val usage: TokenUsage = TokenUsage(),
    /** 도구 호출 루프 라운드 수. */
    val rounds: Int = 0,
)
