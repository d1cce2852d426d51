package com.velnerio.feature.inventory.model

/** 품목 한 줄의 유일 키 = 분류 + 품목 키 + 단위. */
data class StockRowId(
    val category: InventoryCategory,
    val key: String,
    val unit: String,
)
