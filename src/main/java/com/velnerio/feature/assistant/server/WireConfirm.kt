/*
 * Serializable confirmation record identified by a token; body, confirm label and expiry use their
 * defaults when omitted.
 */
package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

@Serializable
data class WireConfirm(
    val token: String,
    val title: String,
    val body: String = "",
    val confirmLabel: String = "확인",
    val expiresAt: Long = 0L,
)
