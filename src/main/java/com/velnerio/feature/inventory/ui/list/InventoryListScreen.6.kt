package com.velnerio.feature.inventory.ui.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.inventory.model.PeriodFilter
import java.time.LocalDate

/**
 * "기간 선택" 바텀시트 — 프리셋 메뉴 행과 직접 기간 선택 행, 선택된 행에 체크 표시.
 * 시트를 닫는 연출이 끝난 뒤 콜백을 호출한다.
 */
@Composable
private fun PeriodSheet(
    filter: PeriodFilter,
    date: LocalDate,
    onSelect: (PeriodFilter) -> Unit,
    onPickRange: () -> Unit,
    onDismiss: () -> Unit,
) {
    FlexBottomSheet(onDismiss = onDismiss, title = "기간을 골라 주세요") {
        Column(Modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            for (p in PeriodFilter.presets) {
                val selected = (filter == p)
                // Selection is computed once and feeds both the semantics flag and the check mark,
                // so screen readers and the visual state agree. The All preset shows a fixed
                // subtitle instead of its own description.
                FlexMenuRow(
                    label = p.chipLabel(date),
                    onClick = { hideThen { onSelect(p) } },
                    modifier = Modifier.semantics { this.selected = selected },
                    subtitle = p.describe(date).takeUnless { p == PeriodFilter.All } ?: "모든 기록",
                    trailing = { if (selected) SelectedCheck() },
                )
            }
            // This row stands for any Custom filter, so it is checked whenever the current filter
            // is Custom, and its chevron shows only while no custom range is chosen.
            val _custom = filter as? PeriodFilter.Custom
            FlexMenuRow(
                label = "기간 선택",
                onClick = { hideThen(onPickRange) },
                modifier = Modifier.semantics { selected = (_custom != null) },
                subtitle = _custom?.describe(date) ?: "시작일과 종료일을 골라요",
                trailing = { if (_custom != null) SelectedCheck() },
                chevron = (_custom == null),
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun SelectedCheck() {
    Icon(
        FlexIcons.check,
        contentDescription = "\uc120\ud0dd\ub428",
        modifier = Modifier.size(22.dp),
        tint = FlexColors.blue500,
    )
}

// 카드 분절 모양: 첫 분절은 상단 모서리, 마지막 분절은 하단 모서리만 둥글게 한다.
fun cardSegmentShape(isFirst: Boolean, isLast: Boolean): Shape {
    // A single-segment card passes isFirst and isLast both true and gets all four corners rounded,
    // while middle segments stay square.
    return RoundedCornerShape(
        topStart = if (isFirst) FlexV3.cardRadius else 0.dp,
        topEnd = if (isFirst) FlexV3.cardRadius else 0.dp,
        bottomStart = if (isLast) FlexV3.cardRadius else 0.dp,
        bottomEnd = if (isLast) FlexV3.cardRadius else 0.dp,
    )
}
