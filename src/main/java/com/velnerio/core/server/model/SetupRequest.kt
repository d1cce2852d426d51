package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** Setup request. toString masks every field so the password and setupCode never end up in logs. */
@Serializable
data class SetupRequest(
    val setupCode: String,
    val loginId: String,
    val password: String,
    val name: String,
    val phone: String,
    val birthDate: String,
    val agreePrivacy: Boolean,
    val agreeAge14: Boolean,
    val privacyVersion: String? = null,
    val device: DeviceInfo,
) {
    /**
     * Replaces the generated data-class string, which would list every value; kotlinx
     * serialization ignores toString, so encoded JSON still carries all fields.
     */
    override fun toString(): String = "SetupRequest(***)"
}
