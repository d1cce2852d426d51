/*
 * Read future whose cancel checks the claimed flag under a shared lock. Once claimed is set,
 * cancel returns false.
 */
package com.openai.core.http

import java.util.concurrent.CompletableFuture

@PublishedApi
internal class WebSocketReadFuture<T>(
    private val lock: Any,
    val blocking: Boolean,
) : CompletableFuture<T>() {
    var claimed = false
    var cancellationReserved = false

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        synchronized(lock) {
            if (claimed) {
                return false
            }
            if (isDone()) {
                return isCancelled()
            }
            // The flag is set under the lock before cancelling, so code that checks it under the
            // same lock sees the reservation.
            cancellationReserved = true
        }
        return super.cancel(mayInterruptIfRunning)
    }
}
