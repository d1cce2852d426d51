package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiModelOption
import com.velnerio.core.ai.AiProvider
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException

/**
 * The swappable layer between the shared AI core and one concrete provider. The API key is a
 * parameter of every call, and provider failures are mapped into the AiError set through [mapError].
 */
internal interface ProviderApi {

    val provider: AiProvider

    /** One vision call (image part, optional schema-forced structured output). */
    suspend fun complete(apiKey: String, call: VisionCall): Completion

    /** Opens one tool-capable chat session. */
    suspend fun openToolSession(apiKey: String, config: ToolSessionConfig): ToolSession

    /** Authenticated reachability probe for the key and the given model. */
    suspend fun probe(apiKey: String, model: String)

    /** Authenticated model catalogue, curated to the subset this app can drive. */
    suspend fun listModels(apiKey: String): List<AiModelOption>

    /** Releases any per-api resources. */
    fun release()

    /** Maps a raw request failure into the AiError set. */
    fun mapError(throwable: Throwable, model: String?): AiError
}

/**
 * Peels off CompletionException/ExecutionException wrappers (at most five levels) so the actual
 * failure is on top.
 */
internal fun unwrapThrowable(throwable: Throwable): Throwable {
    var current = throwable
    var hops = 0
    while ((current is CompletionException || current is ExecutionException) && current.cause != null && hops < 5) {
        current = current.cause!!
        hops++
    }
    return current
}
