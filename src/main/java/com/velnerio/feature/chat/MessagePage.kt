package com.velnerio.feature.chat

/**
 * One fetched page of messages plus the room's state.
 * [deleted] are ids of deleted messages.
 */
data class MessagePage(val items: List<Message>, val room: Room?, val deleted: List<String> = emptyList())
