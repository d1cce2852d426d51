/*
 * Sends tool messages through one fixed client held by this object instead of looking up clients
 * per token. It still applies api.toolOptions and suspends on the returned future.
 */
package com.velnerio.core.ai.internal

import com.anthropic.client.AnthropicClient
import com.anthropic.models.messages.Message
import com.anthropic.models.messages.MessageCreateParams
import kotlinx.coroutines.future.await

internal class ToolSessionSend(
    private val client: AnthropicClient,
    private val api: ClaudeApi,
) : suspend (MessageCreateParams) -> Message {
    override suspend fun invoke(params: MessageCreateParams): Message =
        client.async().messages().create(params, api.toolOptions).await()
}
