package com.velnerio.feature.inventory.ui.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.export.ExportSummaryCard
import com.velnerio.core.export.ExportSwitchRow
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexSearchField
import com.velnerio.core.ui.components.SegmentedTabs
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.PeriodFilter
import java.time.LocalDate

// This file holds part of the inventory list screen's top-level functions: the
// item builders for the list header, stock entries, search, summary, category
// and view toggle, plus the export content and the period handlers.
@Composable
private fun LazyItemScope.TitleItem(headerInset: Dp, uiState: State<InventoryListUiState>) {
    // The title's own padding is reduced by headerInset so that inset plus padding adds up to
    // FlexV3.textGutter. The subtitle is dropped when the count is zero.
    FlexPageTitle(
        title = "재고",
        subtitle = if (uiState.value.totalCount > 0) "입고 기록 ${uiState.value.totalCount}건" else null,
        horizontalPadding = FlexV3.textGutter - headerInset,
    )
}

@Composable
private fun LazyItemScope.StockEntryItem(onActiveCategoryClick: (InventoryCategory) -> Unit, uiState: State<InventoryListUiState>, stock: State<StockSummary>) {
    // The lambda reads uiState.value when clicked, not when remembered, so it always passes the
    // category current at click time while its identity stays stable across state changes.
    val activeCategoryClick = remember(onActiveCategoryClick, uiState) {
        { onActiveCategoryClick(uiState.value.category) }
    }
    StockEntryCard(
        stock = stock.value,
        onClick = activeCategoryClick,
        modifier = Modifier.padding(bottom = FlexV3.cardGap),
    )
}

@Composable
private fun LazyItemScope.SearchItem(viewModel: InventoryListViewModel, searchField: State<String>) {
    // Keyed on viewModel only, so the same callback instance survives recomposition while the
    // query text changes.
    val onSearchFieldChange = remember(viewModel) {
        { searchField: String ->
            viewModel.onQueryChange(searchField)
        }
    }
    FlexSearchField(
        value = searchField.value,
        onValueChange = onSearchFieldChange,
        modifier = Modifier.fillMaxWidth().padding(bottom = FlexV3.cardGap),
        placeholder = "품목명이나 금액으로 찾기",
        containerColor = FlexColors.white,
    )
}

@Composable
private fun LazyItemScope.SummaryItem(estimatedTaxOpen: MutableState<Boolean>, onNavigateToEstimatedTaxOther: () -> Unit, uiState: State<InventoryListUiState>) {
    // This item only ever sets the flag to true; it never resets it to false.
    val onEstimatedTaxClick = remember(estimatedTaxOpen) {
        { estimatedTaxOpen.value = true }
    }
    SummaryCard(
        state = uiState.value,
        onEstimatedTaxClick = onEstimatedTaxClick,
        onEstimatedTaxDetailClick = onNavigateToEstimatedTaxOther,
        modifier = Modifier.appearAnimation(0, "summary"),
    )
}

@Composable
private fun LazyItemScope.CategoryItem(viewModel: InventoryListViewModel, uiState: State<InventoryListUiState>) {
    val onCategorySelected = remember(viewModel) {
        { category: InventoryCategory -> viewModel.onCategoryChange(category) }
    }
    CategoryChips(
        state = uiState.value,
        onSelect = onCategorySelected,
        modifier = Modifier.padding(top = if (uiState.value.view == InventoryView.LIST) 14.dp else 2.dp),
    )
}

@Composable
private fun LazyItemScope.ViewToggleItem(viewModel: InventoryListViewModel, uiState: State<InventoryListUiState>) {
    // Tab index 1 is the calendar view, 0 the list view.
    SegmentedTabs(
        tabs = listOf("목록", "달력"),
        index = if (uiState.value.view == InventoryView.CALENDAR) 1 else 0,
        modifier = Modifier.padding(top = 10.dp, bottom = 12.dp),
        onSelect = remember(viewModel) { { i: Int -> viewModel.onViewChange(if (i == 1) InventoryView.CALENDAR else InventoryView.LIST) } },
        trackColor = FlexColors.grey200,
    )
}

private fun InventoryRecordClick(onOpenRecord: (Long) -> Unit, rec: InventoryRecord) = onOpenRecord(rec.id)

@Composable
internal fun InventoryListPaneExportContent(
    period: String,
    count: Int,
    total: Long,
    includeImages: MutableState<Boolean>,
) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ExportSummaryCard(
            title = "내보낼 범위 (지금 보이는 목록)",
            body = period,
            caption = "${count}건 · ${KoreanFormat.won(total)}",
        )
        ExportSwitchRow(
            label = "스캔 이미지 포함",
            checked = includeImages.value,
            onCheckedChange = remember(includeImages) { { v: Boolean -> includeImages.value = v } },
            desc = "PDF 뒤에 스캔(보정본)을 한 장씩 붙여요 · 엑셀에는 들어가지 않아요",
        )
    }
}

private fun InventoryListPanePeriodSelected(viewModel: InventoryListViewModel, periodMenu: MutableState<Boolean>, f: PeriodFilter) {
    // The menu flag is cleared before the filter is applied, so any pick always closes the menu.
    periodMenu.value = false
    viewModel.onPeriodChange(f)
}

private fun InventoryListPaneCustomPeriodSelected(viewModel: InventoryListViewModel, customPeriod: MutableState<Boolean>, start: LocalDate, end: LocalDate) {
    // Start and end are passed through unchanged; their order is not checked here.
    customPeriod.value = false
    viewModel.onPeriodChange(PeriodFilter.Custom(start = start, end = end))
}
