package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

/**
 * 연결 후보로 내려오는 사람 한 명의 식별 정보.
 */
@Serializable
data class LinkUser(
    val id: String = "",
    val name: String = "",
    val phone: String? = null,
)
