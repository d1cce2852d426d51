package com.velnerio.feature.account

import kotlinx.serialization.Serializable

/** 기기 접근 기록 화면. */
@Serializable
data object AccessLogRoute
