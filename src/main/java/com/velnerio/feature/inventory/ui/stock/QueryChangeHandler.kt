package com.velnerio.feature.inventory.ui.stock

/**
 * 검색어 바뀜 핸들러 — 새 검색어를 ViewModel로 전달합니다.
 */
class QueryChangeHandler(private val viewModel: StockViewModel) : (String) -> Unit {
    /**
     * Each query is forwarded unchanged, with no trimming or debouncing here.
     */
    override fun invoke(query: String) = viewModel.onQueryChange(query)
}
