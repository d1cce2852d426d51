/*
 * Builds two flex component previews from cached composable lambdas. One places a bottom action
 * bar holding a secondary and a primary button in a white column. The other feeds a contract list
 * pane, a detail pane and a placeholder pane into AdaptiveListDetail.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors

// Cached composable bodies shared by the flex component previews.
private val bottomActionBarButtons: @Composable RowScope.() -> Unit = {
    FlexSecondaryButton("다시 분석", { }, modifier = Modifier.weight(1F))
    FlexPrimaryButton("저장", { }, modifier = Modifier.weight(2F))
}

/**
 * Passed as FlexListCard content, so both rows render inside one card.
 */
private val contractListRows: @Composable () -> Unit = {
    FlexListRow(title = "홍길동", subtitle = "010-1234-5678", subtitleMono = "1,200,000원", onClick = {  })
    FlexListRow(title = "김철수", subtitle = "010-2345-6789", subtitleMono = "900,000원", onClick = {  })
}

/**
 * Horizontal padding comes from screenHorizontalPadding(), and the title sits above the card in a
 * top-aligned column.
 */
private val contractListPane: @Composable () -> Unit = {
    Column(modifier = Modifier.padding(horizontal = screenHorizontalPadding()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { 
        LargeTitle(title = "계약서 관리", subtitle = "회원 12명 · 계약 18건")
        FlexListCard(title = "11월", content = contractListRows)
    }
}

private val detailPane: @Composable () -> Unit = {
    lambda_894179615_lambda_0()
}

private val placeholderPane: @Composable () -> Unit = {
    lambda_209949310_lambda_0()
}

@Composable
internal fun lambda_1856186470_lambda_0() {
    // The white background and 48 dp spacer leave room above the bar.
    Column(modifier = Modifier.background(FlexColors.white), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { 
        Spacer(modifier = Modifier.height(48.dp))
        // Button weights 1 and 2 split the row, giving the primary button two thirds of the width.
        FlexBottomActionBar(content = bottomActionBarButtons)
    }
}

@Composable
internal fun lambda_908104237_lambda_0() {
    // The expanded flag is read from the remembered window width class and passed on with all
    // three panes.
    AdaptiveListDetail(isExpanded = rememberWindowWidthClass().isExpanded, list = contractListPane, detail = detailPane, placeholder = placeholderPane)
}
