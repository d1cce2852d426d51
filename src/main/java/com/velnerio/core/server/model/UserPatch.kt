package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Partial update of a user. Only [version] is required; fields left `null`
 * are not sent.
 */
@Serializable
data class UserPatch(
    @Serializable(with = LenientLongSerializer::class)
    val version: Long,
    val name: String? = null,
    val phone: String? = null,
    val birthDate: String? = null,
    val roles: List<String>? = null,
    val permOverrides: Map<String, Boolean>? = null,
    val status: String? = null,
) {
    // Leaves out the personal and permission fields.
    override fun toString(): String =
        "UserPatch(version=$version, roles=$roles, status=$status)"
}
