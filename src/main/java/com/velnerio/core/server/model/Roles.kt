/*
 * Holds role name strings and which of them are requestable.
 */
package com.velnerio.core.server.model

/**
 * Canonical role identifiers.
 */
object Roles {
    const val MEMBER = "member"
    const val STAFF = "staff"
    const val PRO = "pro"
    const val ADMIN = "admin"

    /**
     * MEMBER and ADMIN are excluded.
     */
    val requestable: List<String> = listOf(STAFF, PRO)
}
