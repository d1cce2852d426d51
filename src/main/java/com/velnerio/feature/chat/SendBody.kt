/*
 * Serializable payload where id and kind are required, and body and mediaId default to null.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable
data class SendBody(
    val id: String,
    val kind: String,
    val body: String? = null,
    val mediaId: String? = null,
)
