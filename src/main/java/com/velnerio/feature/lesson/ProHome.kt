package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/**
 * The pro home (GET /home/pro): today's lessons, requests waiting for an answer and the unread
 * chat count, read by the three pro home cards.
 */
@Serializable
data class ProHome(
    val today: List<Booking> = emptyList(),
    val pendingRequests: List<Booking> = emptyList(),
    val chatUnread: Int = 0,
)
