/*
 * Runs one WebSocket connection that opens a socket through the client options, checks and decodes
 * each incoming text frame into an event, and hands it either to the single pending receive or to
 * a bounded queue. Every mutable field is read and written under `lock`. Incoming frames go
 * through `accept`, and `receiveFuture` takes from the queue first, then reports a recorded
 * failure, and only then parks a read future. The first call to `fail` stores the terminal error,
 * completes any eligible pending receive and tears down the socket or pending connect. `close`
 * marks the connection closed, drops buffered events and then fails it with a cancellation.
 */
package com.openai.core.http

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.DeserializationFeature
import com.openai.core.ClientOptions
import com.openai.core.RequestOptions
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

internal class WebSocketConnection<C : Any, S : Any>(
    internal val clientOptions: ClientOptions,
    private val requestOptions: RequestOptions,
    private val requestFactory: () -> HttpRequest,
    eventType: Class<S>,
    private val validate: (S) -> Unit,
    private val maxMessageBytes: Int,
    private val maxQueuedBytes: Long,
    private val maxQueuedEvents: Int,
    internal val api: String,
) : AutoCloseable {

    /**
     * Guards every mutable field below and is also handed to each WebSocketReadFuture, so futures
     * and connection coordinate on the same monitor.
     */
    internal val lock = Any()

    /**
     * FAIL_ON_TRAILING_TOKENS makes a frame with extra content after the event a read error.
     */
    private val reader =
        clientOptions
            .jsonMapper()
            .readerFor(eventType)
            .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)

    private val queue = ArrayDeque<Item<S>>()
    /**
     * Sum of the UTF-8 sizes of the queued items; receiveFuture, accept and close keep it in step
     * with the queue.
     */
    private var queuedBytes = 0L
    /**
     * At most one pending receive holds this slot at a time.
     */
    private var waiter: WebSocketReadFuture<S>? = null
    /**
     * Non-null only while the connect future is pending and the connection was still live when it
     * was stored.
     */
    private var opening: CompletableFuture<WebSocketClient.Connection>? = null
    private var socket: WebSocketClient.Connection? = null
    private var sending = false
    /**
     * First terminal error; set once by fail and never cleared.
     */
    internal var failure: Throwable? = null
    private var closed = false

    /**
     * When blocking is true, completion runs on the connect callback thread; otherwise it goes
     * through dispatch.
     */
    internal fun <T : AutoCloseable> open(
        blocking: Boolean,
        create: (WebSocketConnection<C, S>) -> T,
    ): CompletableFuture<T> {
        val future = CompletableFuture<T>()
        // Cancelling the result closes the connection.
        future.whenComplete { _, _ -> if (future.isCancelled) close() }
            val connection = this
            try {
                clientOptions.requireWebSocketTransport()
                val request = requestFactory()
                val connecting = clientOptions.connectWebSocket(
                    request,
                    requestOptions,
                    maxMessageBytes,
                    object : WebSocketClient.Listener {
                        override fun onMessage(text: String) = connection.accept(text)
                        override fun onClosed(code: Int) =
                            connection.fail(IOException("$api WebSocket closed (code $code)"))
                        override fun onFailure(error: Throwable) = connection.fail(error)
                    },
                )
                // If close or fail ran while connectWebSocket was starting, fail saw no opening
                // future to cancel, so the connect is cancelled here instead of being tracked.
                val cancelledDuringOpen = synchronized(lock) {
                    if (closed || failure != null) {
                        true
                    } else {
                        opening = connecting
                        false
                    }
                }
                if (cancelledDuringOpen) connecting.cancel(true)
                // Ends in one of three ways: connect error, connection already closed or failed
                // (which yields the stored failure or a cancellation), or success, which stores
                // the socket.
                connecting.whenComplete { opened, error ->
                    val failed: Throwable? = synchronized(lock) {
                        opening = null
                        if (error != null) {
                            error
                        } else if (closed || failure != null) {
                            failure ?: CancellationException("$api connection closed")
                        } else {
                            socket = opened
                            null
                        }
                    }

                    fun complete() {
                        // State is checked again on success because close, fail or a client
                        // shutdown can happen between storing the socket and building the result.
                        val terminal = failed ?: synchronized(lock) {
                            failure ?: if (closed) {
                                CancellationException("$api connection closed")
                            } else if (clientOptions.isWebSocketClosed()) {
                                CancellationException("Client is closed")
                            } else {
                                null
                            }
                        }
                        if (terminal != null) {
                            connection.fail(terminal)
                            future.completeExceptionally(terminal)
                        } else if (!future.complete(create(connection))) {
                            // The result was already completed or cancelled.
                            connection.close()
                        }
                    }

                    fun finish() {
                        if (blocking) complete() else connection.dispatch { complete() }
                    }

                    // fail runs first so a pending receive is completed; the socket that opened
                    // anyway is closed afterwards, and errors from that close are attached to
                    // failed as suppressed.
                    if (failed != null) {
                        connection.fail(failed)
                        // Close the opened socket off the callback thread, then finish.
                        CompletableFuture.runAsync({
                            try {
                                opened?.close()
                            } catch (cleanupError: Throwable) {
                                if (cleanupError !== failed) failed.addSuppressed(cleanupError)
                            }
                            finish()
                        })
                    } else {
                        finish()
                    }
                }
            } catch (e: Exception) {
                fail(e)
                future.completeExceptionally(e)
            }
        return future
    }

    private fun <T> await(future: CompletableFuture<T>): T =
        awaitWebSocketFuture(future, api)

    fun receive(): S = await(receiveFuture(blocking = true))
    fun receiveAsync(): CompletableFuture<S> = receiveFuture(blocking = false)

    private fun receiveFuture(blocking: Boolean): CompletableFuture<S> {
        synchronized(lock) {
            check(!closed) { "$api connection is closed" }
            // A waiter that is done or reserved for cancellation no longer holds the slot, so it
            // is cleared before the pending check.
            if (waiter?.let { it.isDone || it.cancellationReserved } == true) waiter = null
            check(waiter == null) { "A $api receive is already pending" }
            // Buffered events are returned before any recorded failure, so events that arrived
            // before a failure are still delivered.
            val item = queue.pollFirst()
            if (item != null) {
                queuedBytes -= item.bytes
                return CompletableFuture.completedFuture(item.event)
            }
            failure?.let {
                return CompletableFuture<S>().apply { completeExceptionally(it) }
            }
            val future = WebSocketReadFuture(lock, blocking)
            waiter = future
            // Completion or cancellation frees the receive slot.
            future.whenComplete { _, _ ->
                synchronized(lock) { if (waiter === future) waiter = null }
            }
            return future
        }
    }

    @Throws(JsonProcessingException::class)
    fun send(event: C) = sendChecked(event) {}

    @Throws(JsonProcessingException::class)
    internal fun sendChecked(event: C, checkCommand: (String) -> Unit) {
        // The sending flag is taken under the lock, but serialization and the socket write run
        // outside it.
        synchronized(lock) {
            check(!closed && failure == null && socket != null) { "$api is not connected" }
            // Only one send may be in flight; commands are not queued.
            check(!sending) { "A $api send is already pending; command was not sent" }
            sending = true
        }
        try {
        val text = clientOptions.jsonMapper().writeValueAsString(event)
        checkCommand(text)
        // The limit is in UTF-8 bytes, not characters: "é" counts as 2 bytes.
        require(utf8Size(text) <= maxMessageBytes) { "$api command exceeds maxMessageBytes" }
        // State is checked again because close or fail may have run while the command was
        // serialized.
        val connection = synchronized(lock) {
            check(!closed && failure == null) { "$api is not connected" }
            socket ?: throw IllegalStateException("$api is not connected")
        }
        try {
            connection.send(text)
        } catch (t: Throwable) {
            // A WebSocketWriteNotAttempted error leaves the connection usable; any other send
            // error fails the whole connection.
            if (t !is WebSocketWriteNotAttempted) fail(t)
            throw t
        }
        } finally {
            synchronized(lock) { sending = false }
        }
    }

    override fun close() {
        synchronized(lock) {
            // Repeated calls return here, so close is idempotent.
            if (closed) return
            closed = true
            queue.clear()
            queuedBytes = 0L
        }
        // If a failure was already recorded, fail returns early and that earlier error stays the
        // reported cause.
        fail(CancellationException("$api connection closed"))
    }

    private fun accept(text: String) {
        try {
            // Checks structure before full decoding: a top-level object whose "type" field is a
            // string, with nothing after it. For example {"type":1} is rejected and {"type":"x"}
            // passes.
            clientOptions.jsonMapper().factory.createParser(text).use { parser ->
                require(parser.nextToken() == JsonToken.START_OBJECT) { "Invalid $api event" }
                var hasType = false
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    val name = parser.currentName
                    val value = parser.nextToken()
                    // If "type" appears more than once, the last occurrence decides.
                    if (name == "type") hasType = value == JsonToken.VALUE_STRING
                    parser.skipChildren()
                }
                require(parser.currentToken == JsonToken.END_OBJECT && hasType && parser.nextToken() == null) {
                    "Invalid $api event"
                }
            }
            val event = reader.readValue<S>(text)
            // A request-level setting takes precedence over the client-level default.
            val responseValidation =
                requestOptions.responseValidation ?: clientOptions.responseValidation()
            if (responseValidation) validate(event)
            val bytes = utf8Size(text)
            var delivered: WebSocketReadFuture<S>? = null
            synchronized(lock) {
                // Frames arriving after close or failure are dropped without error.
                if (closed || failure != null) return
                // The waiter is marked as claimed under the lock, so fail will not also complete
                // it.
                delivered = waiter?.takeIf { !it.claimed && !it.cancellationReserved && !it.isDone }
                if (delivered == null) {
                    // The byte test is written as a subtraction so queuedBytes + bytes is never
                    // computed. With max 100, queued 90 and a 20-byte event, 20 > 10 and the
                    // buffer counts as full.
                    if (
                        queue.size >= maxQueuedEvents ||
                        bytes > maxQueuedBytes - queuedBytes
                    ) {
                        // The exception reaches the catch below, so a full buffer fails the whole
                        // connection.
                        throw IOException("$api event buffer is full")
                    }
                    queue.addLast(Item(event, bytes))
                    queuedBytes += bytes
                } else {
                    delivered!!.claimed = true
                }
            }
            // The waiter is completed outside the lock, either directly for a blocking receive or
            // through dispatch.
            delivered?.let {
                if (it.blocking) {
                    it.complete(event)
                } else {
                    dispatch { it.complete(event) }
                }
            }
        } catch (e: Exception) {
            // Any error in parsing, validation or buffering ends the connection through fail.
            fail(e)
        }
    }

    internal fun fail(error: Throwable) {
        val connection: WebSocketClient.Connection?
        val open: CompletableFuture<WebSocketClient.Connection>?
        val current: WebSocketReadFuture<S>?
        synchronized(lock) {
            // Only the first failure is recorded; later calls do nothing.
            if (failure != null) return
            failure = error
            // A waiter is eligible under the same conditions accept uses, so each waiter is
            // completed by at most one of the two.
            val claimed = waiter?.takeIf { !it.claimed && !it.cancellationReserved && !it.isDone }
            current = claimed
            // The failure completes the pending receive, if any.
            waiter = null
            connection = socket
            open = opening
            socket = null
            opening = null
        }
        // Cleanup runs off the caller's thread.
        CompletableFuture.runAsync({
            current?.let { waiter ->
                if (waiter.blocking) waiter.completeExceptionally(error)
                else dispatch { waiter.completeExceptionally(error) }
            }
            try {
                // Cancels a connect still in progress and closes an open socket; errors from
                // either are added to the original error as suppressed.
                open?.cancel(true)
                connection?.close()
            } catch (cleanupError: Throwable) {
                if (cleanupError !== error) error.addSuppressed(cleanupError)
            }
        })
    }

    private fun dispatch(action: () -> Unit) =
        dispatchWebSocketCallback(clientOptions, action)

    /**
     * Stores the byte size so receiveFuture can subtract exactly what accept added.
     */
    private class Item<S : Any>(val event: S, val bytes: Long)
}
