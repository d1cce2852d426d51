/*
 * Supplies current wall-clock time in epoch milliseconds as a callable function.
 */
package com.velnerio.core.server.platform

/** 실시간 epoch-ms. */
internal object CurrentTimeMillis : () -> Long {
    override operator fun invoke(): Long = System.currentTimeMillis()
}
