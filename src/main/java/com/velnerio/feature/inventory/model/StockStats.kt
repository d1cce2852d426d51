package com.velnerio.feature.inventory.model

/** 재고 계산의 순수 함수들. */
object StockStats {

    /** 분류 칸 순서 → 품목명 → 단위 순. */
    fun sort(items: List<StockItem>): List<StockItem> =
        items.sortedWith(compareBy({ it.category.ordinal }, { it.name }, { it.unit }))

    /** 검색어·분류 칸으로 좁힌다. [highlight] 품목은 앞으로. */
    fun filter(
        items: List<StockItem>,
        category: InventoryCategory?,
        query: String = "",
        highlight: Set<String> = emptySet(),
    ): List<StockItem> {
        // The query is normalized with the same key rule, so case and spacing never matter. A
        // blank query gives an empty needle and keeps every item.
        val needle = StockText.key(query)
        val narrowed = items.filter { item ->
            (category == null || item.category == category) &&
                (needle.isEmpty() || item.key.contains(needle))
        }
        // Sort first; the highlight pass below relies on a stable sort to keep this order.
        val base = sort(narrowed)
        if (highlight.isEmpty()) return base
        // highlight 품목을 앞으로. 그 안에서는 정렬 순서를 유지한다.
        return base.sortedBy { if (it.key in highlight) 0 else 1 }
    }

    /** 분류 칸별 품목 수. */
    fun counts(items: List<StockItem>): Map<InventoryCategory, Int> =
        items.groupingBy { it.category }.eachCount()
}
