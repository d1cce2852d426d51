/*
 * Holds per-phone totals for members, contracts, inventory, photos and stock, and combines two
 * summaries field by field so many can be folded into one. Scalar counts and amounts are added,
 * keyed breakdowns are merged by key, and stock rows are concatenated.
 */
package com.velnerio.core.server

import kotlinx.serialization.Serializable

// 폰 단위 집계 요약. plus 로 여러 요약을 합산한다.
@Serializable
data class PhoneSummary(
    val members: Long = 0,
    val contracts: Long = 0,
    val contractAmount: Long = 0,
    val byPaymentMethod: Map<String, CountAmount> = emptyMap(),
    val inventoryRecords: Long = 0,
    val inventoryAmount: Long = 0,
    val byCategory: Map<String, CountAmount> = emptyMap(),
    val photos: Long = 0,
    val stockRows: Long = 0,
    val stock: List<SummaryStockRow> = emptyList()
) {
    /**
     * The stock list keeps this summary's rows before the other's, so swapping the operands
     * changes the row order.
     */
    operator fun plus(other: PhoneSummary): PhoneSummary = PhoneSummary(
        members = members + other.members,
        contracts = contracts + other.contracts,
        contractAmount = contractAmount + other.contractAmount,
        byPaymentMethod = mergeCounts(byPaymentMethod, other.byPaymentMethod),
        inventoryRecords = inventoryRecords + other.inventoryRecords,
        inventoryAmount = inventoryAmount + other.inventoryAmount,
        byCategory = mergeCounts(byCategory, other.byCategory),
        photos = photos + other.photos,
        stockRows = stockRows + other.stockRows,
        stock = stock + other.stock
    )

    /**
     * Uses the union of both key sets; a key present on only one side is paired with a default
     * CountAmount() before adding, so left {"card"} and right {"cash"} give a map with both keys.
     */
    private fun mergeCounts(
        left: Map<String, CountAmount>,
        right: Map<String, CountAmount>
    ): Map<String, CountAmount> =
        (left.keys + right.keys).associateWith { key ->
            (left[key] ?: CountAmount()) + (right[key] ?: CountAmount())
        }
}
