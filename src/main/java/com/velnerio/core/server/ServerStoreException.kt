package com.velnerio.core.server

/**
 * The `Throwable` domain stores may catch. Carries the full [ServerError], so callers
 * can react to `code` / `reason` / `details` after the typed failure is thrown.
 */
open class ServerStoreException(val error: ServerError) : Exception(error.code.name)

/** The message to SHOW a user: the server error's text, or [fallback] for any other
 * throwable. */
fun Throwable.serverMessageOr(fallback: String): String = when (this) {
    is ServerStoreException -> error.message
    else -> fallback
}

/**
 * A flattened [ServerResult] in, the value — or [ServerStoreException] carrying the
 * full [ServerError] — out.
 */
@Throws(ServerStoreException::class)
fun <T> ServerResult<T>.getOrThrow(): T = when (this) {
    is ServerResult.Ok -> value
    is ServerResult.Err -> throw ServerStoreException(error)
}
