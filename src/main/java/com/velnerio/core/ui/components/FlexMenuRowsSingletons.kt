/*
 * Builds a fixed column of three grouped menu cards from hard-coded rows, labels and badge text,
 * with every click handler left empty. Composable lambdas stored in file-level vals are composed
 * together: the pill buttons become trailing content of rows, and each group's rows become the
 * ColumnScope content of a FlexGroupCard. Only menuRowsColumn is visible outside this file.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexV3

/**
 * Uses the Blue pill style, while connectButton keeps the default colors.
 */
private val scanButton: @Composable () -> Unit = {
    FlexPillButton(text = "스캔", onClick = {}, style = FlexPillStyle.Blue)
}

private val connectButton: @Composable () -> Unit = {
    FlexPillButton(text = "연결", onClick = {})
}


/**
 * Both rows use the Plain icon style and take the pill buttons as their right-side content.
 */
private val firstGroupContent: @Composable ColumnScope.() -> Unit = {
    FlexMenuRow(
        title = "재고 추가",
        onClick = {},
        subtitle = "거래명세서를 찍으면 AI가 정리해요",
        icon3d = FlexImages.flatInventory,
        iconStyle = FlexRowIconStyle.Plain,
        trailing = scanButton,
    )
    FlexMenuRow(
        title = "AI를 연결해 주세요",
        onClick = {},
        subtitle = "서류를 자동으로 읽고 말로 물어볼 수 있어요",
        icon3d = FlexImages.flatAi,
        iconStyle = FlexRowIconStyle.Plain,
        trailing = connectButton,
    )
}

/**
 * Each row sets a custom icon background and a badge instead of right-side content.
 */
private val workToolsGroupContent: @Composable ColumnScope.() -> Unit = {
    FlexMenuRow(
        title = "재고 관리",
        onClick = {},
        icon3d = FlexImages.flatInventory,
        iconContainer = PastelTone.Orange.container,
        trailingText = "이번 달 12건",
    )
    FlexMenuRow(
        title = "계약서 관리",
        onClick = {},
        icon3d = FlexImages.flatContract,
        iconContainer = PastelTone.Purple.container,
        trailingText = "회원 48명",
    )
    FlexMenuRow(
        title = "그립 가격표",
        onClick = {},
        icon3d = FlexImages.flatPrice,
        iconContainer = FlexV3.tintPink,
        trailingText = "24종",
    )
}

/**
 * The version row passes a null onClick.
 */
private val appInfoGroupContent: @Composable ColumnScope.() -> Unit = {
    FlexMenuRow(title = "버전", onClick = null, icon = Icons.Rounded.Info, trailingText = "3.0.0")
    FlexMenuRow(title = "오픈소스 라이선스", onClick = {})
}

/**
 * Cards keep this order, with cardGap between each pair and 12.dp above and below the column.
 */
internal val menuRowsColumn: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = FlexV3.screenGutter, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
    ) {
        // Given no title, unlike the other two cards.
        FlexGroupCard(content = firstGroupContent)
        FlexGroupCard(
            title = "업무 도구",
            content = workToolsGroupContent,
        )
        FlexGroupCard(title = "앱 정보", content = appInfoGroupContent)
    }
}
