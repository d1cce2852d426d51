/*
 * Serializable user record; its id decodes through LenientStringSerializer, and missing fields
 * fall back to their defaults.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class RequestUser(
    @Serializable(with = LenientStringSerializer::class)
    val id: String,
    val name: String = "",
    val phone: String? = null,
    val roles: List<String> = emptyList(),
)
