/*
 * Serializable wrapper for a room list; a missing items field decodes as an empty list.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable data class RoomsEnvelope(val items: List<Room> = emptyList())
