/*
 * Holds a server user as a serializable record whose id, timestamps and version go through custom
 * serializers, with missing fields defaulting to a single member role and active status.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** 서버 유저. */
@Serializable
data class User(
    @Serializable(with = LenientStringSerializer::class) val id: String,
    val name: String = "",
    val loginId: String? = null,
    val mustChangePassword: Boolean = false,
    val phone: String? = null,
    val birthDate: String? = null,
    val roles: List<String> = listOf("member"),
    val status: String = "active",
    val permissions: List<String> = emptyList(),
    val permOverrides: Map<String, Boolean> = emptyMap(),
    /** 서버 createdAt(epoch ms). */
    @Serializable(with = EpochMillisSerializer::class) val createdAt: Long = 0,
    @Serializable(with = EpochMillisSerializer::class) val lastLoginAt: Long? = null,
    @Serializable(with = LenientLongSerializer::class) val version: Long = 0,
) {
    /**
     * Looks only at the permissions list, ignoring roles and permOverrides, so an admin without
     * the entry gets false.
     */
    fun has(permission: String) = permissions.contains(permission)
    fun hasRole(role: String) = role in roles
    val isAdmin get() = hasRole("admin")
    /** member 역할만 가진 계정(역할이 비어 있어도 참). */
    val memberOnly get() = roles.all { it == "member" }
    /**
     * Exact, case-sensitive match, so any other status string counts as not suspended.
     */
    val isSuspended get() = status == "suspended"

    // 이름·전화번호 등 개인정보는 출력하지 않는다.
    override fun toString(): String = "User(id=$id, roles=$roles, status=$status, version=$version)"
}
