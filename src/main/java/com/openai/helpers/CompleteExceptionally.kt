package com.openai.helpers

import java.util.concurrent.CompletableFuture

// Completes the connect future with a failure.
internal class CompleteExceptionally(
    private val result: CompletableFuture<RealtimeConnection>,
    private val error: Throwable,
) : () -> Unit {

    /**
     * Has no effect if the future is already complete or cancelled.
     */
    override fun invoke() {
        result.completeExceptionally(error)
    }
}
