/*
 * Runs when the client lifetime future finishes and acts only on cancellation. It fails the
 * connection with a client-closed error and passes the same error, with the blocking flag, to the
 * connect future if that future is still pending.
 */
package com.openai.helpers

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

// Fails the connection and its pending future when the client lifetime is cancelled.
internal class ConnectAsyncLifetimeHandler(
    private val lifetime: CompletableFuture<Void>,
    private val connection: RealtimeConnection,
    private val result: CompletableFuture<RealtimeConnection>,
    private val blocking: Boolean,
) : (Void?, Throwable?) -> Unit {

    override fun invoke(value: Void?, exception: Throwable?) {
        if (lifetime.isCancelled) {
            val failure = CancellationException("Client is closed")
            connection.fail(failure)
            // Skipped when the connect future already has an outcome, so a finished connect is
            // left as it is.
            if (!result.isDone) {
                connection.completeFailure(result, failure, blocking)
            }
        }
    }
}
