/*
 * Serializable message batch; absent fields decode as empty lists or a null room.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable
data class MessagesEnvelope(
    val items: List<Message> = emptyList(),
    val deleted: List<String> = emptyList(),
    val room: Room? = null,
)
