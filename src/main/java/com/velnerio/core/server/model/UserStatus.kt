package com.velnerio.core.server.model

/**
 * Well-known `status` literals. The DTOs keep `status` as an open `String`,
 * so these are names for comparison only.
 */
object UserStatus {
    /**
     * Lowercase wire literals; status may hold other strings not listed.
     */
    const val SUSPENDED = "suspended"
    const val ACTIVE = "active"
}
