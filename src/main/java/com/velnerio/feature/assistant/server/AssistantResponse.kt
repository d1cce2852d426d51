/*
 * Holds one decoded assistant server reply. Every field has a default, so a payload missing any
 * key still decodes; the absent parts come back empty, zero or null.
 */
package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

@Serializable
data class AssistantResponse(
    val turnId: String = "",
    val status: String = "",
    val step: Int = 0,
    val progress: String? = null,
    val actions: List<ClientAction> = emptyList(),
    val saved: SavedPart? = null,
    val expiresAt: Long = 0,
    val answer: AnswerPart? = null,
) {
    /**
     * These are known status values, but status is a plain String, so other values are not
     * rejected.
     */
    companion object {
        const val STATUS_CLIENT_ACTIONS = "client_actions"
        const val STATUS_DONE = "done"
    }
}
