package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * The masked toString only affects logging; serialization still writes the real token.
 */
@Serializable
data class RefreshRequest(val refreshToken: String) {
    // Masks the token so it never shows up in logs
    override fun toString(): String = "RefreshRequest(***)"
}
