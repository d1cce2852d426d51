/*
 * Serializable wrapper for a temporary password whose toString masks the value.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class TempPasswordResponse(val tempPassword: String) {
    override fun toString(): String = "TempPasswordResponse(***)"
}
