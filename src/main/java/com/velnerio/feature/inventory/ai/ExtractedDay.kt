package com.velnerio.feature.inventory.ai

import com.velnerio.core.common.NormRect
import com.velnerio.feature.inventory.model.InventoryCategory
import java.time.LocalDate

/**
 * 한 사진에 여러 날짜가 있을 때, 한 날짜 분량을 묶은 결과.
 *
 * [dateRegion]·[amountRegion]·[itemsRegion]: 이 날짜 블록의 근거 영역(없으면 null).
 * [categoryItemsRegions]: 분류별로 품목이 적힌 영역.
 */
data class ExtractedDay(
    val date: LocalDate?,
    val dateGuessed: Boolean,
    val totalAmount: Long?,
    val amountGuessed: Boolean,
    val items: List<ExtractedItem>,
    val categoryTotals: Map<InventoryCategory, Long> = emptyMap(),
    val dateRegion: NormRect? = null,
    val amountRegion: NormRect? = null,
    val itemsRegion: NormRect? = null,
    val categoryItemsRegions: Map<InventoryCategory, NormRect> = emptyMap(),
) {
    /** 이 날짜 분량에 품목이 하나라도 있는 분류 목록(분류 선언 순서). */
    val categories: List<InventoryCategory> get() = InventoryCategory.entries.filter { cat -> items.any { it.category == cat } }
}
