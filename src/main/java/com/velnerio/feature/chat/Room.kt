package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

/**
 * Room — состояние комнаты. status по умолчанию "active"; "closed" означает закрытую комнату.
 */
@Serializable
data class Room(
    val id: String,
    val status: String = "active",
    val pro: Person = Person(),
    val member: Person = Person(),
    val lastSeq: Long = 0,
    val lastMessageAt: Long? = null,
    val lastPreview: String? = null,
    val unread: Int = 0,
    val myLastReadSeq: Long = 0,
    val otherLastReadSeq: Long = 0,
    val canSend: Boolean = true,
) {
    val closed: Boolean get() = status == "closed"
}
