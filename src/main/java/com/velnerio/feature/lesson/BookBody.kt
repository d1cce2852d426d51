package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

// 예약 생성 body.
@Serializable
internal data class BookBody(
    val id: String,
    val startAt: Long,
    val note: String? = null,
)
