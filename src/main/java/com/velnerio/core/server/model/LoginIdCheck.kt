/*
 * Serializable login ID availability result; missing fields decode as unavailable, without reason.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginIdCheck(val available: Boolean = false, val reason: String? = null)
