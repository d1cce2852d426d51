/*
 * Serializable payload with current and new passwords plus device info; toString returns a fixed
 * masked string that shows no field value.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
    val device: DeviceInfo
) {
    /**
     * Override toString to hide request details
     */
    override fun toString(): String {
        return "ChangePasswordRequest(***)"
    }
}
