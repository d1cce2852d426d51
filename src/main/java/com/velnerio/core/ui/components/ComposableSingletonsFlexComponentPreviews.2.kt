/*
 * Draws a fixed gallery of the shared Flex buttons so their variants can be checked side by side:
 * full-width primary buttons with an icon, while loading and while disabled, then rows that split
 * the width or mix small sizes. No state is kept, and every onClick is an empty lambda, so taps do
 * nothing. As a ColumnScope extension it can only be called inside a column layout.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.Save
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors

// Content of a preview surface that lays out the button variants in rows
// and a column, using the shared button components.
@Composable
private fun ColumnScope.PreviewButtonsContent() {
    FlexPrimaryButton(
        text = "재고 추가",
        onClick = {},
        icon = Icons.Rounded.DocumentScanner,
        modifier = Modifier.fillMaxWidth(),
    )
    // loading = true shows the busy state of the primary button with the same full width as the
    // first one.
    FlexPrimaryButton(
        text = "저장하는 중",
        onClick = {},
        loading = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // Both children use weight(1f), so each takes half of what is left after the 8.dp gap; weight
    // comes from this Row's scope.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FlexSecondaryButton(
            text = "다시 분석",
            onClick = {},
            icon = Icons.Rounded.AutoAwesome,
            modifier = Modifier.weight(1f),
        )
        FlexPrimaryButton(
            text = "저장",
            onClick = {},
            icon = Icons.Rounded.Save,
            modifier = Modifier.weight(1f),
        )
    }
    // enabled = false shows the disabled look of the primary button.
    FlexPrimaryButton(text = "다음", onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // These two Medium buttons override the default colors with FlexColors values.
        FlexSecondaryButton(
            text = "스캔 보기",
            onClick = {},
            containerColor = FlexColors.blue50,
            contentColor = FlexColors.blue600,
            size = FlexButtonSize.Medium,
            modifier = Modifier.weight(1f),
        )
        FlexSecondaryButton(
            text = "삭제",
            onClick = {},
            contentColor = FlexColors.red500,
            size = FlexButtonSize.Medium,
            modifier = Modifier.weight(1f),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Positional arguments fill text and then onClick, and with no width modifier each button
        // keeps its own width.
        FlexPrimaryButton("보기", {}, size = FlexButtonSize.Small)
        FlexSecondaryButton("수정", {}, size = FlexButtonSize.Small)
        FlexTextButton("전체 보기", {})
    }
}
