package com.velnerio.core.server

import kotlinx.serialization.Serializable

/** 재고 합계 한 행. */
@Serializable
data class SummaryStockRow(
    val category: String,
    val name: String,
    val unit: String,
    val quantity: Double,
)
