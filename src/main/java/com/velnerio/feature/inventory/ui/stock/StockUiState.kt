package com.velnerio.feature.inventory.ui.stock

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.StockItem

/** 재고 화면 상태. Repo 데이터 + UI 필터/검색을 합쳤습니다. */
data class StockUiState(
    /** 로딩 중 여부. */
    val loading: Boolean = true,
    val error: String? = null,
    /** 필터 전 전체 품목. */
    val all: List<StockItem> = emptyList(),
    val category: InventoryCategory? = null,
    val query: String = "",
    /** 카테고리 + 검색을 적용한 결과 — 그대로 리스트에 렌더됩니다. */
    val shown: List<StockItem> = emptyList(),
    /** 카테고리별 품목 수. */
    val counts: Map<InventoryCategory, Int> = emptyMap(),
    /** 강조 표시할 품목 id. */
    val highlight: Set<String> = emptySet(),
) {
    /**
     * 카테고리 chip count 라벨 — `null`(전체)이면 전체 품목 수, 아니면 [counts]의 값입니다.
     */
    fun countOf(category: InventoryCategory?): Int =
        if (category == null) {
            // Counts the unfiltered list, so the search query never changes this number.
            all.size
        } else {
            // A category with no entry in counts reads as 0 instead of failing.
            counts[category] ?: 0
        }

    /** 표시 중인 품목 중 수량이 0 이하인 개수. */
    val emptyCount: Int
        get() = shown.count { it.quantity <= 0 }
}
