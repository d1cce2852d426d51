package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Wrapper around a list of [User]s; a missing `users` field reads as empty.
 */
@Serializable
data class UsersEnvelope(
    val users: List<User> = emptyList(),
)
