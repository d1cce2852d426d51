/*
 * Holds a gateway base URL string and has no behavior of its own.
 */
package com.velnerio.core.ai.internal

internal class ClaudeGatewayEndpoint(val baseUrl: String)
