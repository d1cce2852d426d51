package com.velnerio.feature.assistant

import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.AiToolOutput
import com.velnerio.core.ai.ToolChatRequest
import com.velnerio.core.ai.ToolChatResult

/**
 * The tool-use conversation port. [run] carries out one conversation for [ToolChatRequest],
 * with [execute] producing the output for each tool call.
 */
interface ToolChatRunner {
    /**
     * execute is a suspend function, so each tool call can do suspending work before returning its
     * output.
     */
    suspend fun run(
        request: ToolChatRequest,
        execute: suspend (AiToolCall) -> AiToolOutput,
    ): AiResult<ToolChatResult>
}
