/*
 * Immutable pair of Claude model name and effort, defaulting to DEFAULT_CLAUDE_MODEL and MEDIUM;
 * the model may be null.
 */
package com.velnerio.feature.assistant

import com.velnerio.core.ai.ToolChatEffort

/**
 * The assistant's AI settings: the Claude model and the effort level.
 */
data class AssistantAiSettings(
    val claudeModel: String? = DEFAULT_CLAUDE_MODEL,
    val effort: ToolChatEffort = ToolChatEffort.MEDIUM,
) {
    companion object {
        val DEFAULT_CLAUDE_MODEL: String = "claude-haiku-5-5"
    }
}
