package com.velnerio.feature.account.account

import com.velnerio.core.server.model.RoleRequest

/** 역할 신청 화면 상태. */
data class RoleRequestsUiState(
    val requests: List<RoleRequest> = emptyList(),
    val loading: Boolean = true,
    val sendingRole: String? = null,
    val refreshing: Boolean = false,
    val loadError: String? = null,
) {
    /** 최신순. */
    val sorted: List<RoleRequest>
        get() = requests.sortedByDescending { it.createdAt }

    /** 해당 역할에 처리 대기 중인 신청이 있나. */
    fun pending(role: String): Boolean =
        requests.any { it.role == role && it.status == "pending" }
}
