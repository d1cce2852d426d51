package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.TokenUsage

/**
 * 벤더 중립 턴 결과 형태.
 * [text]는 응답 텍스트, [calls]는 호출 요청들, [model]은 응답이 보고한 모델 식별자.
 * [usage]는 이 응답 1건의 토큰 사용량(지정하지 않으면 전부 0).
 */
internal class ToolTurn(val text: String, val calls: List<AiToolCall>, val model: String?, val usage: TokenUsage = TokenUsage())
