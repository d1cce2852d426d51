package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * 일별·월별 비용 한도(KRW). 값이 없으면 null.
 */
@Serializable
data class AiLimit(
    @Serializable(with = LenientLongSerializer::class) val dailyKrw: Long? = null,
    @Serializable(with = LenientLongSerializer::class) val monthlyKrw: Long? = null,
)
