/*
 * Fills a column-scoped layout with fixed sample content: a date picker sheet body, then stat
 * tiles and buttons. Both functions extend ColumnScope, so they can only be called inside a
 * column-type parent, which stacks their children top to bottom. Every click handler is an empty
 * lambda, so taps do nothing.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// Content shown inside the sheet frame and the preview surface of the flex component previews.
@Composable
internal fun ColumnScope.DatePickerSheetContent() {
    val previewDate = LocalDate.of(2026, 11, 3)
    // Inclusive IntRange, so it spans 101 years, and the 2026 date falls inside it.
    val years = 2000..2100
    // Arguments are passed by position, so their order must match DatePickerSheetBody's parameter
    // order.
    DatePickerSheetBody(
        previewDate,
        true,
        "날짜 지우기",
        "확인",
        years,
        {},
    )
}

@Composable
internal fun ColumnScope.PreviewSurfaceContent() {
    // Weights 0.8 and 1.2 split the width left after the 12dp gap 40/60 between the two tiles.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StatTile(
            label = "이번 달 입고",
            value = "1건",
            modifier = Modifier.weight(0.8f),
            icon = Icons.AutoMirrored.Rounded.ReceiptLong,
        )
        StatTile(
            label = "이번 달 금액",
            value = "110,000원",
            modifier = Modifier.weight(1.2f),
            icon = Icons.Rounded.Payments,
        )
    }

    FlexCard(modifier = Modifier.fillMaxWidth()) {
        // Equal weights of 1 give both secondary buttons the same width.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FlexSecondaryButton(
                text = "스캔 보기",
                onClick = {},
                modifier = Modifier.weight(1f),
                icon = Icons.Rounded.Search,
            )
            FlexSecondaryButton(
                text = "갤러리에 저장",
                onClick = {},
                modifier = Modifier.weight(1f),
                icon = Icons.Rounded.Save,
            )
        }
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FlexSecondaryButton(
            text = "가격표 보기",
            onClick = {},
            modifier = Modifier.weight(1f),
            icon = Icons.Rounded.Inventory2,
        )
        // Weight 1.15 against 1 gives the primary button about 53.5% of the width left after the
        // 8dp gap (1.15 / 2.15).
        FlexPrimaryButton(
            text = "처음부터 다시",
            onClick = {},
            modifier = Modifier.weight(1.15f),
            icon = Icons.Rounded.AutoAwesome,
        )
    }
}
