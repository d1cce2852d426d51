/*
 * Wraps one RoleRequest so it serializes as an object under a request key.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleRequestEnvelope(
    val request: RoleRequest,
)
