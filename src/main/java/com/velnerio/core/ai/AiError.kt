/*
 * Models AI call failures as a closed set of data classes with no SDK types, so callers can match
 * them exhaustively. Each variant exposes an optional provider. Per-provider variants require a
 * non-null provider, and ServerRefused always reports null.
 */
package com.velnerio.core.ai

// Ошибки AI-вызова в нейтральном виде, без SDK-типов.
sealed interface AiError {
    /**
     * Null when the failure is not tied to a provider, as in ServerRefused.
     */
    val provider: AiProvider?

    data class Network(override val provider: AiProvider?, val detail: String? = null) : AiError
    /**
     * Unlike Network or BadResponse, Refused requires a non-null provider.
     */
    data class Refused(override val provider: AiProvider, val detail: String? = null) : AiError
    data class BadResponse(override val provider: AiProvider?, val detail: String? = null) : AiError
    data class ImageProblem(override val provider: AiProvider?, val detail: String? = null) : AiError

    /** Сервер отказал в AI-вызове по причине [reason]; провайдера нет. */
    data class ServerRefused(val reason: ServerAiReason, val serverMessage: String? = null) : AiError {
        override val provider: AiProvider? get() = null
    }

    /** Неизвестная / неклассифицированная ошибка. */
    data class Unknown(override val provider: AiProvider?, val detail: String? = null) : AiError

    /* ── Ошибки отдельного провайдера ── */
    data class InvalidKey(override val provider: AiProvider) : AiError
    data class InsufficientCredit(override val provider: AiProvider, val detail: String? = null) : AiError
    data class PermissionDenied(override val provider: AiProvider, val detail: String? = null) : AiError
    /**
     * retryAfterSeconds defaults to null, so a wait time is optional.
     */
    data class RateLimited(override val provider: AiProvider, val retryAfterSeconds: Long? = null) : AiError
    data class Overloaded(override val provider: AiProvider) : AiError
    data class ModelUnavailable(override val provider: AiProvider, val model: String) : AiError
    /**
     * NotLoggedIn is the only variant in this group whose provider can be null.
     */
    data class NotLoggedIn(override val provider: AiProvider?) : AiError
}
