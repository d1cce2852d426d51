/*
 * Immutable WebSocket settings: limits on message size, queued bytes and queued events, plus extra
 * headers and query parameters that it exposes as Params. Values are gathered in Builder and fixed
 * by build. defaults() leaves every limit at the largest value its type can hold, with no headers
 * or parameters.
 */
package com.openai.core.http

import com.openai.core.Params

class WebSocketOptions
private constructor(
    private val maxMessageBytes: Int,
    private val maxQueuedBytes: Long,
    private val maxQueuedEvents: Int,
    private val headers: Headers,
    private val queryParams: QueryParams,
) : Params {
    fun maxMessageBytes(): Int = maxMessageBytes

    fun maxQueuedBytes(): Long = maxQueuedBytes

    fun maxQueuedEvents(): Int = maxQueuedEvents

    override fun _headers(): Headers = headers

    override fun _queryParams(): QueryParams = queryParams

    class Builder internal constructor() {
        /**
         * A limit that is never set stays at the maximum value for its type, so no lower bound
         * applies to it.
         */
        private var maxMessageBytes: Int = Int.MAX_VALUE
        private var maxQueuedBytes: Long = Long.MAX_VALUE
        private var maxQueuedEvents: Int = Int.MAX_VALUE
        private val headers = Headers.builder()
        private val queryParams = QueryParams.builder()

        fun putHeader(name: String, value: String) = apply { headers.put(name, value) }

        fun putQueryParam(name: String, value: String) = apply { queryParams.put(name, value) }

        fun maxMessageBytes(value: Int) = apply {
            // Zero or a negative value throws IllegalArgumentException and keeps the earlier
            // value. The same check applies to the other two limits.
            require(value > 0)
            maxMessageBytes = value
        }

        fun maxQueuedBytes(value: Long) = apply {
            require(value > 0)
            maxQueuedBytes = value
        }

        fun maxQueuedEvents(value: Int) = apply {
            require(value > 0)
            maxQueuedEvents = value
        }

        fun build(): WebSocketOptions =
            WebSocketOptions(
                maxMessageBytes,
                maxQueuedBytes,
                maxQueuedEvents,
                headers.build(),
                queryParams.build(),
            )
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()

        @JvmStatic fun defaults(): WebSocketOptions = builder().build()
    }
}
