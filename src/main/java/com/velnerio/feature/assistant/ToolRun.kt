package com.velnerio.feature.assistant

import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ui.assistant.AssistantTool
import com.velnerio.core.ui.assistant.AssistantToolResult

// 도구 호출의 입력으로 도구를 실행한다.
private suspend fun runTool(
    tool: AssistantTool,
    call: AiToolCall,
): AssistantToolResult = tool.run(call.input)
