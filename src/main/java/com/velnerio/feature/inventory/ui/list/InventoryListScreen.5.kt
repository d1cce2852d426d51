package com.velnerio.feature.inventory.ui.list

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.FlexButtonSize
import com.velnerio.core.ui.components.FlexChipOption
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexScrollChips
import com.velnerio.core.ui.components.CountUpText
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryTotals
import com.velnerio.feature.inventory.ui.common.getIcon3d

/**
 * Content of the summary card: title with the period pill, total amount,
 * subtitle and the add button.
 */
@Composable
private fun ColumnScope.SummaryCardContent(
    state: InventoryListUiState,
    totals: InventoryTotals,
    subtitle: String,
    onDateClick: () -> Unit,
    onAdd: () -> Unit,
) {
    // 기간 + 분류 맥락을 머금은 제목. 옆 날짜배지는 "기간"만, 제목은 기간+분류라 서로 중복이 아니다.
    // 폭이 갈려 날짜배지를 절대 밀어내거나 잘라먹지 않도록 overflow 를 항상 건다.
    Row(
        Modifier
            .fillMaxWidth()
            // 우측을 가장자리 쪽으로 더 당긴다 — 날짜 버튼을 카드 오른쪽 모서리 쪽으로.
            .padding(start = 20.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take only the width left after the date pill, so a long title
        // shrinks and ellipsizes instead of the pill.
        Text(
            summaryTitle(state.period, state.category, state.today),
            style = FlexV3.cardLabel,
            color = FlexColors.grey600,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        FlexPillButton(
            text = state.period.chipLabel(state.today),
            icon = Icons.Rounded.DateRange,
            onClick = onDateClick,
        )
    }

    // The 20dp start matches the title row above, keeping the left edges aligned.
    Column(Modifier.padding(horizontal = 20.dp)) {
        // Tabular numbers keep every digit the same width, so the amount does not shift sideways
        // while it counts up.
        CountUpText(
            target = totals.totalAmount,
            format = KoreanFormat::won,
            style = MaterialTheme.typography.displayLarge.withTabularNumbers(),
            color = FlexColors.grey900,
        )
        Spacer(Modifier.height(2.dp))
        // Up to two lines, with no ellipsis set.
        Text(
            subtitle,
            style = MaterialTheme.typography.bodyMedium.withTabularNumbers(),
            color = FlexColors.grey500,
            maxLines = 2,
        )
    }

    Spacer(Modifier.height(16.dp))
    // 카드 안에서 좌우 16dp 만 들인다.
    FlexPrimaryButton(
        text = "재고 추가",
        onClick = onAdd,
        leadingIcon = Icons.Rounded.Add,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        size = FlexButtonSize.Medium,
    )
}

@Composable
private fun CategoryChips(
    state: InventoryListUiState,
    onSelect: (InventoryCategory?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Chip order and both index mappings depend on this one list, so options and selection stay in
    // step only while they share it.
    val all = InventoryCategory.entries
    // options 와 onSelectedIndexChange 를 캐시하지 않으면 재조합마다 새 객체가 되어 FlexScrollChips 도
    // 재조합된다. state 의 개수 스냅샷이 그대로인 동안 한 번만 만든다.
    val options = remember(state.allCount, state.categoryCounts) {
        // 칩 라벨 = 재고 카테고리 라벨.
        listOf(FlexChipOption("전체", state.countOf(null))) +
            all.map { FlexChipOption(it.label, state.countOf(it), icon = it.getIcon3d()) }
    }
    // Chip 0 is "전체" (no category), so each category sits one past its index in entries; the
    // second entry (index 1) selects chip 2. The index handler below undoes this, mapping 0 back
    // to null and idx to all[idx - 1].
    val selectedIndex = state.category?.let { all.indexOf(it) + 1 } ?: 0
    FlexScrollChips(
        options = options,
        selectedIndex = selectedIndex,
        onSelectedIndexChange = remember(onSelect, all) { { idx -> onSelect(if (idx == 0) null else all[idx - 1]) } },
        modifier = modifier.fillMaxWidth(),
        containerColor = FlexColors.white,
        contentPadding = PaddingValues(0.dp),
    )
}
