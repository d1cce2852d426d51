/*
 * Exception for a failed WebSocket handshake that keeps the HTTP status code and exposes it
 * through statusCode.
 */
package com.openai.core.http

import com.openai.errors.OpenAIException

@PublishedApi
internal class WebSocketHandshakeException(
    private val statusCode: Int,
) : OpenAIException("WebSocket handshake failed (HTTP $statusCode)") {
    fun statusCode(): Int = statusCode
}
