package com.velnerio.feature.account

import kotlinx.serialization.Serializable

/** 다른 사람 프로필 화면 경로. */
@Serializable
data class PersonRoute(val userId: String)
