package com.velnerio.core.server

import kotlinx.serialization.json.JsonObject

/**
 * The **flattened** failure returned to callers. Callers react via [ServerErrorCode]
 * and show [message], which is ready for direct UI display.
 */
data class ServerError(
    val code: ServerErrorCode,
    /** User-facing text. */
    val message: String,
    /** HTTP status — 0 when there is no status. */
    val httpStatus: Int = 0,
    /** `Retry-After` hint in whole seconds. */
    val retryAfterSeconds: Long? = null,
    /** Typed `reason` sub-discriminator (see [ServerReasons]). */
    val reason: String? = null,
    /** `details` object verbatim for reason-specific payloads. */
    val details: JsonObject? = null,
) {
    /** `409 conflict` WITHOUT a `reason` — i.e. a genuine version conflict. */
    val isVersionConflict: Boolean
        get() = code == ServerErrorCode.CONFLICT && reason == null

    /** The failure ends the session: `session_revoked` / `not_signed_in`. */
    val endsSession: Boolean
        get() = code == ServerErrorCode.SESSION_REVOKED || code == ServerErrorCode.NOT_SIGNED_IN

    /** A [ServerErrorCode.NETWORK] failure tagged as a timeout. */
    val isTimeout: Boolean
        get() = code == ServerErrorCode.NETWORK && reason == REASON_TIMEOUT

    /**
     * The timeout tag only counts with code NETWORK; isTimeout checks both, so another code
     * carrying this reason is not a timeout.
     */
    companion object {
        /** Reason tag for [ServerErrorCode.NETWORK] timeouts. */
        const val REASON_TIMEOUT = "timeout"
    }
}

/**
 * Only Ok runs transform; Err is ServerResult<Nothing>, so the same instance is returned unchanged
 * as any ServerResult<R>.
 */
fun <T, R> ServerResult<T>.map(transform: (T) -> R): ServerResult<R> = when (this) {
    is ServerResult.Ok -> ServerResult.Ok(transform(value))
    is ServerResult.Err -> this
}
