package com.velnerio.core.server

/**
 * Bridges a failure through a boundary that must throw, keeping the FULL
 * [ServerError] (code + reason + details) recoverable.
 *
 * The message is the machine [ServerErrorCode] name for logs only; user-facing text
 * lives in [ServerError.message], not here.
 */
class ServerException(
    val error: ServerError,
    cause: Throwable? = null,
) : Exception(error.code.name, cause)
