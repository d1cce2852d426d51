/*
 * Pairs a serializable session response with a clock offset that defaults to zero.
 */
package com.velnerio.core.server

import com.velnerio.core.server.model.SessionResponse
import kotlinx.serialization.Serializable

@Serializable
data class StoredSession(
    val session: SessionResponse,
    val clockOffsetMillis: Long = 0L,
) {
    /**
     * Prints only the user id, leaving the rest of the session out of logs.
     */
    override fun toString(): String = "StoredSession(user=${session.user.id})"
}
