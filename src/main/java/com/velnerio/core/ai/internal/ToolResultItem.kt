package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.AiToolOutput

/** A tool call received from the model paired with its output. */
internal class ToolResultItem(val call: AiToolCall, val output: AiToolOutput)
