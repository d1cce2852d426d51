/*
 * Serializable route value that identifies one chat room by its String roomId.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatAdminRoomRoute(val roomId: String)
