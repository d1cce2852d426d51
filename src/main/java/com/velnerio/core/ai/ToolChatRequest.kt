package com.velnerio.core.ai

/** Запрос чата с инструментами (function calling). */
data class ToolChatRequest(
    val instructions: String,
    val history: List<ChatMessage> = emptyList(),
    val userText: String,
    val tools: List<AiTool>,
    /** Имя завершающего tool. */
    val finalToolName: String,
    /** Лимит tool-раундов. */
    val maxRounds: Int = 6,
    /** Предпочитаемый провайдер; `null` — не задан. */
    val provider: AiProvider? = null,
    val maxOutputTokens: Int = 4096,
    /** Модели по провайдерам. */
    val models: Map<AiProvider, String> = emptyMap(),
    val effort: ToolChatEffort = ToolChatEffort.LOW,
    val feature: AiFeature? = null,
)
