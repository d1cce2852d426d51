/*
 * Serializable request body carrying one token string through kotlinx.serialization.
 */
package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

@Serializable
data class TokenRequest(val token: String)
