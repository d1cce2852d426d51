package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

/**
 * 서버 Details의 other 필드. 값이 없으면 null.
 */
@Serializable
internal data class StockOtherDetails(
    val other: WireStock? = null,
)
