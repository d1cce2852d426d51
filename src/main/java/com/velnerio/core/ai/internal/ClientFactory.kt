/*
 * Adapts ClaudeApi.createClients into a plain function from an API key to its clients.
 */
package com.velnerio.core.ai.internal

internal class ClientFactory(
    private val api: ClaudeApi,
) : (String) -> ClaudeApi.Clients {
    override fun invoke(apiKey: String): ClaudeApi.Clients = api.createClients(apiKey)
}
