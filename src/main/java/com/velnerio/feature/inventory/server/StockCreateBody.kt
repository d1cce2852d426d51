package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

/** 在庫作成リクエストのボディ。 */
@Serializable
data class StockCreateBody(
    val id: String,
    val category: String,
    val name: String,
    val unit: String,
    val quantity: Double,
)
