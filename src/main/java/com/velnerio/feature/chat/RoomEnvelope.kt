package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable internal data class RoomEnvelope(val room: Room)
