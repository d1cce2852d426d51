package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

/** An undo token with its display label and expiry time. */
@Serializable
data class WireUndo(
    val token: String,
    val label: String = "되돌리기",
    val expiresAt: Long = 0,
)
