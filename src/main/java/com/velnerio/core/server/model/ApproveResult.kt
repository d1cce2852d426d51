package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Result of approving a role request.
 * @property request The approved role request
 * @property user The user account, or null if none is returned
 */
@Serializable
data class ApproveResult(
    val request: RoleRequest,
    val user: User? = null,
)
