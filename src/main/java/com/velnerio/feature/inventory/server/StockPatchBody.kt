package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

// 재고 항목 수정 요청 본문 — version과 이름/분류/단위/수량을 모두 보낸다.
@Serializable
internal data class StockPatchBody(
    val version: Long,
    val name: String,
    val category: String,
    val unit: String,
    val quantity: Double,
)
