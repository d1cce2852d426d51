package com.velnerio.core.server

/** The flattened outcome of every server call — no HTTP type leaks past this boundary. */
sealed interface ServerResult<out T> {
    data class Ok<out T>(val value: T) : ServerResult<T>
    /**
     * Typed as Nothing, one Err fits every result type without casting.
     */
    data class Err(val error: ServerError) : ServerResult<Nothing>

    /** The value, or `null` for a failure. */
    fun valueOrNull(): T? = when (this) {
        is Ok -> value
        is Err -> null
    }
}
