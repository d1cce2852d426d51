package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/**
 * 회원을 `member` 필드로 감싼 응답 봉투.
 */
@Serializable
data class MemberEnvelope(
    val member: Member,
)
