/*
 * Holds WebSocket settings fixed at build time: the per-message size limit, the queued-bytes and
 * queued-events limits, and extra headers and query parameters exposed through Params. Every value
 * is set on the nested builder.
 */
package com.openai.helpers

import com.openai.core.Params
import com.openai.core.http.Headers
import com.openai.core.http.QueryParams

class LiveWebSocketOptions
private constructor(
    @get:JvmName("maxMessageBytes") val maxMessageBytes: Int,
    @get:JvmName("maxQueuedBytes") val maxQueuedBytes: Long,
    @get:JvmName("maxQueuedEvents") val maxQueuedEvents: Int,
    private val headers: Headers,
    private val queryParams: QueryParams,
) : Params {

    override fun _headers(): Headers = headers

    override fun _queryParams(): QueryParams = queryParams

    @Suppress("unused")
    class Builder {
        /**
         * Each limit defaults to its type's maximum, so a limit left unset is effectively
         * unbounded, and defaults() returns exactly these values with no extra headers or query
         * parameters.
         */
        private var maxMessageBytes: Int = Int.MAX_VALUE
        private var maxQueuedBytes: Long = Long.MAX_VALUE
        private var maxQueuedEvents: Int = Int.MAX_VALUE
        private val headers = Headers.builder()
        private val queryParams = QueryParams.builder()

        fun putHeader(name: String, value: String): Builder = apply { headers.put(name, value) }

        fun putQueryParam(name: String, value: String): Builder = apply {
            queryParams.put(name, value)
        }

        /**
         * require throws IllegalArgumentException for zero or negative values, so every built
         * limit is positive.
         */
        fun maxMessageBytes(value: Int): Builder = apply {
            require(value > 0)
            this.maxMessageBytes = value
        }

        fun maxQueuedBytes(value: Long): Builder = apply {
            require(value > 0)
            this.maxQueuedBytes = value
        }

        fun maxQueuedEvents(value: Int): Builder = apply {
            require(value > 0)
            this.maxQueuedEvents = value
        }

        /**
         * Arguments are positional and must keep the private constructor's order: message bytes,
         * queued bytes, then queued events.
         */
        fun build(): LiveWebSocketOptions =
            LiveWebSocketOptions(
                maxMessageBytes,
                maxQueuedBytes,
                maxQueuedEvents,
                headers.build(),
                queryParams.build(),
            )
    }

    companion object {

        @JvmStatic fun builder() = Builder()

        @JvmStatic fun defaults(): LiveWebSocketOptions = builder().build()
    }
}
