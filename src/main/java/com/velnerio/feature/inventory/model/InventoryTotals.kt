package com.velnerio.feature.inventory.model

/** 집계 결과 — 건수 + **명시적 totalAmount만 더한** 총 금액 + 총액 누락 건수. */
data class InventoryTotals(
    val count: Int,
    val totalAmount: Long,
    val missingAmountCount: Int = 0
) {
    companion object {
        /**
         * This equals the result of totals on an empty list.
         */
        val EMPTY = InventoryTotals(0, 0L, 0)
    }
}
