package com.velnerio.feature.inventory.ui.list

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.theme.FlexV3

// Scaffold body of the inventory list pane: the lazy list with all of its item blocks.
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun InventoryListContent(
    horizontalInset: Dp,
    layoutDirection: LayoutDirection,
    showTitle: Boolean,
    bottomExtra: Dp,
    listState: LazyListState,
    uiState: State<InventoryListUiState>,
    stockState: State<StockSummary>,
    onStockClick: (String) -> Unit,
    showAiHint: Boolean,
    onAiConnect: () -> Unit,
    showEmpty: Boolean,
    onAddRecord: () -> Unit,
    searchState: State<String>,
    model: InventoryListViewModel,
    summaryExpanded: MutableState<Boolean>,
    selectedId: Long?,
    compact: Boolean,
    onOpenRecord: (Long) -> Unit,
    onShowAll: () -> Unit,
    inner: PaddingValues,
) {
  // consumeWindowInsets(inner) comes before imePadding so the keyboard padding leaves out the part
  // of the insets the scaffold padding already covers. The scaffold padding goes into
  // contentPadding instead of padding, so items can scroll under the bars.
  LazyColumn(
      modifier = Modifier.fillMaxSize().consumeWindowInsets(inner).imePadding().contentMaxWidth(ListMaxWidth),
      state = listState,
      contentPadding = PaddingValues(
          start = inner.calculateStartPadding(layoutDirection) + horizontalInset,
          // Without the title item the list keeps a small gap below the top bar.
          top = inner.calculateTopPadding() + (if (!showTitle) 4.dp else 0.dp),
          end = inner.calculateEndPadding(layoutDirection) + horizontalInset,
          bottom = inner.calculateBottomPadding() + 24.dp + bottomExtra,
      ),
  ) {
    if (showTitle) {
      item(key = "title", contentType = "title") { titleItem(horizontalInset, uiState) }
    }
    // Hidden while loading. Otherwise shown when either the stock count or the record count is
    // above zero.
    if (!uiState.value.loading && (stockState.value.itemCount > 0 || uiState.value.totalCount > 0)) {
      item(key = "stock-card", contentType = "stock") { stockCardItem(onStockClick, uiState, stockState) }
    }
    if (showAiHint) {
      item(key = "ai-row", contentType = "aiHint") {
        AiConnectRow(onAiConnect, Modifier.padding(bottom = FlexV3.cardGap))
      }
    }
    // Read into a local so the null check smart-casts. uiState.value is a property read and cannot
    // be smart-cast.
    val error = uiState.value.error
    if (error != null) {
      item(key = "error", contentType = "banner") {
        InfoBanner(error, Modifier.padding(bottom = FlexV3.cardGap), BannerTone.Error)
      }
    }
    // While loading, the skeleton takes the place of everything below, but the error banner above
    // still shows.
    if (uiState.value.loading) {
      listSkeleton()
    } else if (showEmpty) {
      item(key = "empty", contentType = "empty") {
        EmptyState(
            "아직 입고 기록이 없어요",
            "거래명세서나 컴퓨터 엑셀 화면을 찍으면 AI가 날짜·카테고리별로 정리해 드려요.",
            modifier = Modifier.padding(top = 24.dp),
            actionLabel = "재고 추가",
            actionIcon = Icons.Rounded.Add,
            onAction = onAddRecord,
            illustration = FlexImages.flatInventory,
        )
      }
    } else {
      // Each key must be unique in this list. The blocks added by calendarSection and
      // monthSections must not reuse these fixed strings.
      item(key = "search", contentType = "search") { searchItem(model, searchState) }
      if (uiState.value.view == InventoryView.LIST) {
        item(key = "summary", contentType = "summary") { summaryItem(summaryExpanded, onAddRecord, uiState) }
      }
      item(key = "category-chips", contentType = "chips") { categoryChipsItem(model, uiState) }
      item(key = "view-switch", contentType = "tabs") { viewSwitchItem(model, uiState) }
      // The calendar view skips the filtered-empty check and always renders its section, even with
      // no matching records.
      if (uiState.value.view == InventoryView.CALENDAR) {
        calendarSection(uiState.value, model::selectDay, model::changeMonth, onAddRecord) { record, showCategory, isLast ->
          RecordRow(
              record,
              record.id == selectedId,
              if (compact) 1 else 2,
              { onOpenRecord(record.id) },
              showCategory,
              isLast,
              true,
          )
        }
      } else if (uiState.value.filtered.isEmpty()) {
        // This item shares the "empty" contentType with the empty-state item above, so its
        // composition can be reused.
        item(key = "no-results", contentType = "empty") {
          FlexCard(
              Modifier.fillMaxWidth(),
              contentPadding = PaddingValues(horizontal = 20.dp, vertical = 28.dp),
          ) {
            EmptyState(
                "조건에 맞는 기록이 없어요",
                "다른 기간이나 카테고리를 고르거나 검색어를 바꿔 보세요.",
                actionLabel = "전체 보기",
                onAction = onShowAll,
                illustration = FlexImages.flatSearch,
            )
          }
        }
      } else {
        // The fifth argument is true only when no category is set on the state.
        monthSections(
            uiState.value.sections,
            uiState.value.today,
            selectedId,
            compact,
            uiState.value.category == null,
            onOpenRecord,
        )
      }
    }
  }
}

private val ListMaxWidth = 840.dp
