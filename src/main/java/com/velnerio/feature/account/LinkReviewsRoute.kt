package com.velnerio.feature.account

import kotlinx.serialization.Serializable

/** 기기 연결 검토 화면. */
@Serializable
data object LinkReviewsRoute
