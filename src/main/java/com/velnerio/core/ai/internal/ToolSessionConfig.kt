package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiTool
import com.velnerio.core.ai.ChatMessage
import com.velnerio.core.ai.ToolChatEffort

/**
 * 한 세션의 모델 호출에 넘기는 값을 벤더 중립으로 묶은 입력.
 */
class ToolSessionConfig(
    val model: String,
    val instructions: String,
    val tools: List<AiTool>,
    val maxOutputTokens: Int,
    val history: List<ChatMessage>,
    val userText: String,
    /**
     * 이 대화 응답의 추론 깊이. 기본값 LOW.
     */
    val effort: ToolChatEffort = ToolChatEffort.LOW,
    // 어느 기능의 호출인지 나타내는 라벨. 미지정이면 null.
    val feature: String? = null,
)
