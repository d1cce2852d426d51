/*
 * Wraps RoleRequest values under requests; an absent requests field decodes as an empty list.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleRequestsEnvelope(
    val requests: List<RoleRequest> = emptyList(),
)
