/*
 * Fails one waiting read future with a stored error when invoked as a deferred callback.
 */
package com.openai.helpers

import com.openai.core.http.WebSocketReadFuture
import com.openai.models.realtime.RealtimeServerEvent

// Completes one suspended receive future exceptionally.
internal class FailRead(
    private val read: WebSocketReadFuture<RealtimeServerEvent>,
    private val error: Throwable,
) : () -> Unit {

    override fun invoke() {
        read.completeExceptionally(error)
    }
}
