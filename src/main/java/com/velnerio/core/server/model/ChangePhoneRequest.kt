/*
 * Serializable phone-change payload with a password; toString returns a fixed masked string that
 * hides both fields.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePhoneRequest(
    val phone: String,
    val password: String
) {
    override fun toString(): String {
        return "ChangePhoneRequest(***)"
    }
}
