/*
 * Marks exceptions for writes that were never attempted: closed, busy, or a rejected message. Each
 * is also a standard state or argument exception.
 */
package com.openai.core.http

@PublishedApi
internal sealed interface WebSocketWriteNotAttempted {
    class Closed(message: String) : IllegalStateException(message), WebSocketWriteNotAttempted

    class Busy(message: String) : IllegalStateException(message), WebSocketWriteNotAttempted

    class Message(message: String) :
        IllegalArgumentException(message), WebSocketWriteNotAttempted
}
