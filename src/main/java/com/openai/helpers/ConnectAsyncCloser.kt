package com.openai.helpers

import java.util.concurrent.CompletableFuture

// Closes the connection when the caller has cancelled the returned future.
internal class ConnectAsyncCloser(
    private val result: CompletableFuture<RealtimeConnection>,
    private val connection: RealtimeConnection,
) : (RealtimeConnection?, Throwable?) -> Unit {

    /**
     * Both arguments are ignored. The captured connection is closed because the argument can be
     * null.
     */
    override fun invoke(connection: RealtimeConnection?, exception: Throwable?) {
        // Completion by value or error leaves the connection open.
        if (result.isCancelled) {
            this.connection.close()
        }
    }
}
