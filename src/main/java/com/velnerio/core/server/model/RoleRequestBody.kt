/*
 * Pairs a required role with an optional note, which decodes as null when absent.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleRequestBody(
    val role: String,
    val note: String? = null,
)
