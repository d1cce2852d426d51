package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

// 쓰기 응답 — 저장된 항목과 병합 여부(기본 false).
@Serializable
internal data class StockWriteResponse(
    val item: WireStock,
    val merged: Boolean = false,
)
