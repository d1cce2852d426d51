package com.velnerio.core.ai.internal

import com.anthropic.models.messages.Message
import com.anthropic.models.messages.MessageCreateParams

/**
 * Each call wraps its params in a GatewayToolCall and passes it to tokens.withToken, which
 * supplies the token string.
 */
internal class GatewayToolSend(
    private val tokens: GatewayTokens,
    private val api: ClaudeApi,
) : suspend (MessageCreateParams) -> Message {
    override suspend fun invoke(params: MessageCreateParams): Message =
        tokens.withToken(GatewayToolCall(api, params))
}
