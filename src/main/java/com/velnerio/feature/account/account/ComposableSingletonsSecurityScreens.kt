package com.velnerio.feature.account.account

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.theme.FlexColors

// 순수한 장식 TopBar. 타이틀 없음.
internal val blankTopBar: @Composable () -> Unit = {
    FlexTopBar(
        "",
        Modifier,
        null,
        null,
        FlexColors.white,
    )
}
