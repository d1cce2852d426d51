package com.openai.helpers

import com.openai.core.http.WebSocketReadFuture
import com.openai.models.realtime.RealtimeServerEvent

// Completes a pending receive with the delivered event.
internal class DeliverEvent(
    private val target: WebSocketReadFuture<RealtimeServerEvent>,
    private val event: RealtimeServerEvent,
) : () -> Unit {

    /**
     * Captures the target and event so delivery happens only when invoked.
     */
    override fun invoke() {
        target.complete(event)
    }
}
