package com.velnerio.feature.chat

import androidx.media3.datasource.HttpDataSource
import com.velnerio.core.server.ServerClient
import java.net.HttpURLConnection

/**
 * Helpers for spotting rejected video requests and refreshing the server session.
 */
internal object VideoAuth {

    /** True when [error] — or one of its first causes — is a server 401. */
    fun isUnauthorized(error: Throwable?): Boolean {
        var current: Throwable? = error
        var depth = 0
        // Checks at most eight links of the cause chain, so a cyclic or very deep chain still
        // ends.
        while (current != null && depth < 8) {
            if (current is HttpDataSource.InvalidResponseCodeException &&
                current.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
            ) {
                return true
            }
            current = current.cause
            depth++
        }
        return false
    }

    /**
     * Refreshes the session server-side by requesting `/me`; the response body is ignored.
     */
    suspend fun refreshSession(server: ServerClient) {
        // The handler is empty because only the request's effect on the session matters.
        server.request("GET", "/me") { }
    }
}
