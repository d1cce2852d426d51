package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Session tokens with their expiry times (epoch ms) and the signed-in user.
 */
@Serializable
data class SessionResponse(
    val accessToken: String,
    @Serializable(with = EpochMillisSerializer::class) val accessExpiresAt: Long,
    val refreshToken: String,
    @Serializable(with = EpochMillisSerializer::class) val refreshExpiresAt: Long = 0,
    val user: User,
) {
    /**
     * Replaces the generated data-class toString so printing or logging this object never shows
     * either token's value.
     */
    override fun toString(): String =
        "SessionResponse(accessToken=***, refreshToken=***, user=${user.id})"
}
