package com.velnerio.feature.inventory.ui.stock

import com.velnerio.feature.inventory.model.InventoryCategory

/**
 * 카테고리 선택 변경 핸들러 — 새 카테고리(null이면 전체)를 ViewModel로 전달합니다.
 */
class CategoryChangeHandler(private val viewModel: StockViewModel) : (InventoryCategory?) -> Unit {
    /**
     * The category, including null, is forwarded unchanged with no checks here.
     */
    override fun invoke(category: InventoryCategory?) = viewModel.onCategoryChange(category)
}
