/*
 * Holds Realtime connection settings assembled by a nested builder: size limits, the reconnect
 * policy, a pending-byte cap, an optional reconnect callback, and extra headers and query
 * parameters exposed through Params.
 */
package com.openai.helpers

import com.openai.core.Params
import com.openai.core.http.Headers
import com.openai.core.http.QueryParams
import java.util.function.Consumer

class RealtimeWebSocketOptions
private constructor(
    @get:JvmName("maxMessageBytes") val maxMessageBytes: Int,
    @get:JvmName("maxQueuedBytes") val maxQueuedBytes: Long,
    @get:JvmName("maxQueuedEvents") val maxQueuedEvents: Int,
    @get:JvmName("reconnect") val reconnect: Boolean,
    @get:JvmName("maxReconnectAttempts") val maxReconnectAttempts: Int,
    @get:JvmName("reconnectDelayMillis") val reconnectDelayMillis: Long,
    @get:JvmName("maxPendingBytes") val maxPendingBytes: Long,
    internal val onReconnected: Consumer<RealtimeConnection>?,
    private val headers: Headers,
    private val queryParams: QueryParams,
) : Params {

    override fun _headers(): Headers = headers

    override fun _queryParams(): QueryParams = queryParams

    @Suppress("unused")
    class Builder {
        /**
         * Size limits default to their type maxima, and reconnect is off, with 5 attempts and a
         * 500 ms delay ready if it is enabled.
         */
        private var maxMessageBytes: Int = Int.MAX_VALUE
        private var maxQueuedBytes: Long = Long.MAX_VALUE
        private var maxQueuedEvents: Int = Int.MAX_VALUE
        private var reconnect: Boolean = false
        private var maxReconnectAttempts: Int = 5
        private var reconnectDelayMillis: Long = 500
        /**
         * Zero is both the default and an accepted value here, unlike the strictly positive size
         * limits.
         */
        private var maxPendingBytes: Long = 0
        /**
         * CompleteOpen runs this only after an open that follows an earlier success and sends any
         * exception it throws to the connection's failure path.
         */
        private var onReconnected: Consumer<RealtimeConnection>? = null
        private val headers = Headers.builder()
        private val queryParams = QueryParams.builder()

        /**
         * model, callId and transcription set the keys model, call_id and intent through replace,
         * while putQueryParam goes through put.
         */
        fun model(value: String): Builder = apply { queryParams.replace("model", value) }

        fun callId(value: String): Builder = apply { queryParams.replace("call_id", value) }

        fun transcription(): Builder = apply { queryParams.replace("intent", "transcription") }

        fun putHeader(name: String, value: String): Builder = apply { headers.put(name, value) }

        fun putQueryParam(name: String, value: String): Builder = apply {
            queryParams.put(name, value)
        }

        /**
         * Size limits must be strictly positive, and require throws IllegalArgumentException
         * otherwise.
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

        fun reconnect(value: Boolean): Builder = apply { this.reconnect = value }

        /**
         * Zero attempts is accepted, unlike the size limits.
         */
        fun maxReconnectAttempts(value: Int): Builder = apply {
            require(value >= 0)
            this.maxReconnectAttempts = value
        }

        fun reconnectDelayMillis(value: Long): Builder = apply {
            // The delay is bounded to 0 through 8,000 ms inclusive, so 8000 passes and 8001 throws
            // IllegalArgumentException.
            require(value in 0..8_000)
            this.reconnectDelayMillis = value
        }

        fun maxPendingBytes(value: Long): Builder = apply {
            require(value >= 0)
            this.maxPendingBytes = value
        }

        /**
         * The parameter is non-null, so an earlier callback can be replaced but never cleared back
         * to null.
         */
        fun onReconnected(value: Consumer<RealtimeConnection>): Builder = apply {
            this.onReconnected = value
        }

        /**
         * Arguments are positional and must follow the private constructor's order.
         */
        fun build(): RealtimeWebSocketOptions =
            RealtimeWebSocketOptions(
                maxMessageBytes,
                maxQueuedBytes,
                maxQueuedEvents,
                reconnect,
                maxReconnectAttempts,
                reconnectDelayMillis,
                maxPendingBytes,
                onReconnected,
                headers.build(),
                queryParams.build(),
            )
    }

    companion object {

        @JvmStatic fun builder() = Builder()

        @JvmStatic fun defaults(): RealtimeWebSocketOptions = builder().build()
    }
}
