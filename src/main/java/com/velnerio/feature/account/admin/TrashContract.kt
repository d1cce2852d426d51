package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

/**
 * 휴지통 항목.
 *
 * id 만 필수; name 은 빈 문자열, contractDate/amount 는 null 이 기본값.
 */
@Serializable
data class TrashContract(
    val id: String,
    val name: String = "",
    val contractDate: String? = null,
    val amount: Long? = null,
)
