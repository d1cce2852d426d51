package com.velnerio.feature.assistant.server

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult

/**
 * The [AssistantApi] backed by [ServerClient]. The long-waiting assistant
 * paths go through the long request, everything else through the normal
 * one; failures are mapped to [AssistantApiError].
 */
fun serverClientAssistantApi(client: ServerClient): AssistantApi = JsonAssistantApi { path, requestBody ->
    val result = if (path in LONG_PATHS) {
        // The identity parser returns the response value unchanged.
        client.requestLong("POST", path, body = requestBody) { it }
    } else {
        client.request("POST", path, body = requestBody) { it }
    }
    when (result) {
        is ServerResult.Ok -> ApiResult.Ok(result.value)
        is ServerResult.Err -> ApiResult.Err(result.error.toAssistantError())
    }
}

/**
 * Matching is by exact string, so a path with a query or a trailing slash takes the normal
 * request.
 */
private val LONG_PATHS = setOf("/ai/assistant", "/ai/assistant/continue")

internal fun ServerError.toAssistantError(): AssistantApiError = AssistantApiError(
    // The server's wire string when known, otherwise a fallback by error code.
    code = code.wire ?: when (code) {
        ServerErrorCode.NETWORK -> "network"
        // This is mapped so serverErrorPhase shows the sign-in message instead of the generic one.
        ServerErrorCode.NOT_SIGNED_IN -> "session_revoked"
        else -> "unknown"
    },
    message = message,
    reason = reason,
    httpStatus = httpStatus,
    retryAfterSeconds = retryAfterSeconds,
)
