package com.velnerio.feature.inventory.ai

import com.velnerio.feature.inventory.model.InventoryCategory

/**
 * 읽어낸 품목 한 줄.
 * [lineIds]: 원문 줄 id(한 품목이 여러 줄에 걸칠 수 있어 목록).
 */
data class ExtractedItem(
    val name: String,
    val quantity: Double?,
    val unit: String?,
    val lineIds: List<String>,
    val category: InventoryCategory = InventoryCategory.DEFAULT,
    val amount: Long? = null,
)
