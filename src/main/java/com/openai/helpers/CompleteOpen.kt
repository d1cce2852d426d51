/*
 * Runs once a socket open attempt ends and picks a single outcome for it. A stale open is ignored.
 * Otherwise it fails the connection and the future, completes the future with the connection,
 * closes a connection nobody will receive, or runs the user's reconnect callback for a later open.
 */
package com.openai.helpers

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

// Publishes socket-open success or failure to the returned future, or runs the reconnect callback.
internal class CompleteOpen(
    private val result: CompletableFuture<RealtimeConnection>,
    private val connection: RealtimeConnection,
    private val problem: Throwable?,
    private val epoch: Long,
) : () -> Unit {

    override fun invoke() {
        // A future that is already done means an earlier open settled it, so an open whose epoch
        // differs from the connection's current generation is dropped.
        if (result.isDone) {
            val stale = synchronized(connection.lock) { connection.generation != epoch }
            if (stale) {
                return
            }
        }
        // An explicit problem wins; otherwise a recorded failure, then a closed connection, then a
        // closed client, all read under the connection lock.
        val error =
            problem
                ?: synchronized(connection.lock) {
                    connection.failure
                        ?: if (connection.closed) {
                            CancellationException("Realtime connection closed")
                        } else if (connection.clientOptions.isWebSocketClosed) {
                            CancellationException("Client is closed")
                        } else {
                            null
                        }
                }
        if (error != null) {
            connection.fail(error)
            result.completeExceptionally(error)
            return
        }
        if (!result.isDone) {
            // complete returns false when another path finished the future first, so the
            // connection is closed rather than left open with no owner.
            if (!result.complete(connection)) {
                connection.close()
                return
            }
        } else if (result.isCancelled) {
            connection.close()
            return
        } else {
            // A done, uncancelled future means this open follows an earlier success, so the
            // callback runs and any exception it throws fails the connection with this epoch
            // attached.
            try {
                connection.options.onReconnected?.accept(connection)
            } catch (callbackFailure: Exception) {
                connection.fail(callbackFailure, epoch)
            }
        }
    }
}
