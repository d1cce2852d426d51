/*
 * Serializable device description in which only the id may be omitted.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: String? = null,
    val name: String,
    val platform: String,
)
