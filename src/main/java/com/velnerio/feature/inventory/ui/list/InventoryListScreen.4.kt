package com.velnerio.feature.inventory.ui.list

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.PeriodFilter
import java.time.LocalDate
import java.time.YearMonth

@Composable
private fun AiConnectRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FlexGroupCard(
        modifier = modifier,
        contentPadding = PaddingValues(vertical = 4.dp),
    ) {
        // The row and its pill button share one onClick, so either tap connects.
        FlexMenuRow(
            icon = FlexImages.flatAi,
            iconStyle = FlexRowIconStyle.Plain,
            label = "AI를 연결해 주세요",
            caption = "거래명세서를 자동으로 읽어 정리해요",
            onClick = onClick,
            trailing = { FlexPillButton(text = "연결", onClick = onClick, style = FlexPillStyle.Blue) },
        )
    }
}

@Composable
private fun StockEntryCard(summary: StockSummary, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Order matters: loading wins, so a not-yet-loaded zero count never shows the empty-state
    // hint; a positive count with no names falls through to "nothing left".
    val caption = when {
        !summary.loaded -> "불러오는 중"
        summary.itemCount == 0 -> "입고 기록을 저장하면 품목이 쌓여요"
        summary.names.isNotEmpty() -> summary.names.joinToString(", ")
        else -> "지금 남은 품목이 없어요"
    }
    FlexGroupCard(modifier = modifier, contentPadding = PaddingValues(vertical = 4.dp)) {
        FlexMenuRow(
            icon = FlexImages.flatInventory,
            iconStyle = FlexRowIconStyle.Plain,
            label = "현재 재고",
            caption = caption,
            value = if (summary.itemCount > 0) "${summary.itemCount}개 품목" else null,
            showArrow = true,
            onClick = onClick,
        )
    }
}

/** 요약 카드 제목 — 선택한 기간·분류에 맞춘다. */
private fun summaryTitle(period: PeriodFilter, category: InventoryCategory?, today: LocalDate): String {
    // Without a category, the title reads as all intake for the period.
    val suffix = if (category == null) "입고" else "${category.label} 입고"
    return when (period) {
        PeriodFilter.ThisMonth -> "${today.monthValue}월 $suffix"
        // YearMonth rolls across the year boundary, so in January this gives 12 rather than 0.
        PeriodFilter.LastMonth -> "${YearMonth.from(today).minusMonths(1).monthValue}월 $suffix"
        PeriodFilter.ThisYear -> "${today.year}년 $suffix"
        PeriodFilter.All -> "전체 $suffix"
        is PeriodFilter.Custom -> "${period.chipLabel(today)} $suffix"
    }
}

/**
 * 상단 요약 — 필터가 적용된 합계. 기간·분류를 바꾸면 제목과 금액이 함께 바뀐다.
 */
@Composable
private fun SummaryCard(
    state: InventoryListUiState,
    onPeriodClick: () -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val totals = state.filteredTotals

    val caption = buildString {
        append("${totals.count}건")
        // Appended only when at least one entry lacks an amount.
        if (totals.missingAmountCount > 0) append(" · 금액 미확인 ${totals.missingAmountCount}건")
        // The last-month comparison appears only under ThisMonth, and only when last month had any
        // entries.
        if (state.period == PeriodFilter.ThisMonth && state.lastMonth.count > 0) {
            append(" · 지난 달 ${state.lastMonth.count}건 ${KoreanFormat.won(state.lastMonth.totalAmount)}")
        }
    }

    FlexCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(top = 10.dp, bottom = 16.dp),
    ) {
        summaryCardContent(onAdd, state, onPeriodClick, totals, caption)
    }
}
