package com.velnerio.feature.inventory.server

/** The current wall-clock time (UTC epoch ms). */
private object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, not monotonic, so it can jump when the system clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
