@file:JvmName("StockViewModelKt")

package com.velnerio.feature.inventory.ui.stock

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockStats

/** 전체 재고·선택 분류·검색어·강조 key 를 한 화면 상태로 묶는다. */
fun buildStockState(
    all: List<StockItem>,
    category: InventoryCategory?,
    query: String,
    highlight: Set<String> = emptySet(),
): StockUiState = StockUiState(
    false,
    all = StockStats.sort(all),
    category = category,
    query = query,
    shown = StockStats.filter(all, category, query, highlight),
    counts = StockStats.counts(all),
    highlight = highlight,
)

/**
 * 진입 강조 인자 → key 집합. 공백·탭·줄바꿈으로 나누고 빈 조각은 버린다.
 * null 이면 빈 집합(아무것도 강조 안 함)이다.
 */
fun highlightKeys(raw: String?): Set<String> =
    raw?.split(' ', '\t', '\n')?.filterNot(String::isEmpty)?.toSet().orEmpty()
