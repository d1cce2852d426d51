package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/** 등록 결과 한 건. created=false면 이미 있던 회원을 재사용한 것. */
@Serializable
data class RegisterResult(
    val member: Member,
    val created: Boolean = true,
)
