/*
 * Serializable signup payload with credentials, personal details, consent flags and device info;
 * only privacyVersion may be omitted, defaulting to null.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class SignupRequest(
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
     * Masks every field so printing the request never reveals the password or personal data.
     */
    override fun toString(): String = "SignupRequest(***)"
}
