/*
 * Creates Ktor clients on the Android engine that differ only in timeouts; each has a 15-second
 * connect timeout.
 */
package com.velnerio.core.server.platform

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout

/** Android server-module HTTP clients (Android engine). */
object AndroidServerHttp {

    fun create(): HttpClient = HttpClient(Android) {
        // With expectSuccess off, non-2xx responses are returned to the caller instead of being
        // thrown as exceptions.
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
            requestTimeoutMillis = 45_000
        }
    }

    fun createTransfer(): HttpClient = HttpClient(Android) {
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 60_000
            // Long.MAX_VALUE removes the practical whole-request limit, so long transfers stop
            // only after 60 seconds without socket activity.
            requestTimeoutMillis = Long.MAX_VALUE
        }
    }

    /** Long-call client: socket and request timeouts raised to
     *  [LONG_CALL_MILLIS]. */
    fun createLong(): HttpClient = HttpClient(Android) {
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = LONG_CALL_MILLIS
            requestTimeoutMillis = LONG_CALL_MILLIS
        }
    }

    /**
     * 330,000 ms is 5.5 minutes.
     */
    const val LONG_CALL_MILLIS: Long = 330_000
}
