/*
 * Serializable undo result, where absent fields decode as false and an empty message.
 */
package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

@Serializable
data class UndoResponse(
    val undone: Boolean = false,
    val message: String = "",
)
