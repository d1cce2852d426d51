/*
 * Describes one user's usage totals, serialized with kotlinx.serialization.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty text or zero.
 */
@Serializable
data class UsageByUser(
    @Serializable(LenientStringSerializer::class)
    val userId: String = "",
    val name: String = "",
    @Serializable(LenientLongSerializer::class)
    val krw: Long = 0,
    @Serializable(LenientLongSerializer::class)
    val requests: Long = 0,
)
