/*
 * Describes one role request for serialization, with the id and both timestamps handled by their
 * own serializers.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to their defaults, for example status "pending" and
 * createdAt 0.
 */
@Serializable
data class RoleRequest(
    @Serializable(with = LenientStringSerializer::class)
    val id: String,
    val role: String,
    val note: String? = null,
    val status: String = "pending",
    @Serializable(with = EpochMillisSerializer::class)
    val createdAt: Long = 0,
    @Serializable(with = EpochMillisSerializer::class)
    val decidedAt: Long? = null,
    val user: RequestUser? = null,
)
