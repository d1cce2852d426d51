package com.velnerio.feature.chat

object RoomStatus {
    const val ACTIVE = "active"
    const val CLOSED = "closed"
}
