/*
 * Serializable login credentials plus device info, whose toString hides every field value.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val loginId: String, val password: String, val device: DeviceInfo) {
    override fun toString(): String = "LoginRequest(***)"
}
