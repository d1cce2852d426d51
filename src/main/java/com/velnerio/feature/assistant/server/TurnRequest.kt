/*
 * Serializable request body that identifies a single turn by its turnId.
 */
package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

@Serializable
data class TurnRequest(val turnId: String)
