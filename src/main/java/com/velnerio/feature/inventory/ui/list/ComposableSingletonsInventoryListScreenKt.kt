/*
 * Holds fixed composable lambdas for the inventory list screen as values of a single object, so
 * each lambda is created once and reused. One fills the tab bar slot. Another shows a centered
 * placeholder in the detail pane that asks the user to pick a record. The third draws one skeleton
 * card per index while the list loads.
 */
package com.velnerio.feature.inventory.ui.list

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.navigation.FlexTabBarSlot
import com.velnerio.core.ui.theme.FlexV3

internal object ComposableSingletonsInventoryListScreenKt {
    internal val tabBarSlot: @Composable () -> Unit = {
        FlexTabBarSlot()
    }

    /**
     * The system-bar insets padding comes before the 32dp padding, so the message stays clear of
     * the system bars and also keeps its own margin.
     */
    internal val emptyDetail: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(FlexWindowInsets.systemBars).padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            EmptyState(
                "기록을 선택해 주세요",
                "왼쪽 목록에서 기록을 고르면 여기서 스캔과 내용을 보고 고칠 수 있어요.",
                icon3d = FlexImages.flatInventory,
            )
        }
    }

    // 첫 카드는 위 간격 없이 필드 2개, 나머지는 카드 간격을 두고 필드 4개로 그린다.
    internal val skeletonItem: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val count = if (index == 0) 2 else 4
        FlexSkeletonCard(
            modifier = Modifier.padding(top = if (index == 0) 0.dp else FlexV3.cardGap),
            rows = count,
        )
    }
}
