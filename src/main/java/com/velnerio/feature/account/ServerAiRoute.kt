package com.velnerio.feature.account

import kotlinx.serialization.Serializable

/** 서버 AI 설정 화면 경로. */
@Serializable
data object ServerAiRoute
