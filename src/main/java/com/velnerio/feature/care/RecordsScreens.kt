package com.velnerio.feature.care

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3

/** 레슨 기록이 없을 때 FlexGroupCard 안에 보이는 안내 문구. */
private val emptyRecordsLabel: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "아직 레슨 기록이 없어요.",
        style = MaterialTheme.typography.bodyLarge,
        color = FlexColors.grey600,
        modifier = Modifier.padding(FlexV3.cardPadding),
    )
}
