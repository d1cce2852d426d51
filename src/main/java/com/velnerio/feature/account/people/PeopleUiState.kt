package com.velnerio.feature.account.people

import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User

/** Accounts and pending role requests shown on the people screen. */
data class PeopleUiState(
    val users: List<User> = emptyList(),
    val requests: List<RoleRequest> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val deciding: String? = null,
) {
    /**
     * Returns the first user whose id equals the request user's id, or null when no user matches.
     */
    fun userOf(request: RoleRequest): User? = users.find { it.id == request.user?.id }
}
