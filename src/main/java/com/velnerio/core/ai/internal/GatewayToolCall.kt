/*
 * Looks up clients for a token and sends the prepared message through the async tools client with
 * api.toolOptions. It then suspends until the future completes.
 */
package com.velnerio.core.ai.internal

import com.anthropic.models.messages.Message
import com.anthropic.models.messages.MessageCreateParams
import kotlinx.coroutines.future.await

internal class GatewayToolCall(
    private val api: ClaudeApi,
    private val params: MessageCreateParams,
) : suspend (String) -> Message {
    override suspend fun invoke(token: String): Message {
        val clients = api.clients(token)
        return clients.tools.async().messages().create(params, api.toolOptions).await()
    }
}
