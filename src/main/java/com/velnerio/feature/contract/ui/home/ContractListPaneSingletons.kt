/*
 * Holds the composable lambdas for a contract list pane as values of a single object, so each
 * lambda is created once and the same instance is returned on every access.
 */
package com.velnerio.feature.contract.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.navigation.FlexTabBarSlot
import com.velnerio.core.ui.theme.FlexV3

internal object ContractListPaneSingletons {
    val flexTabBarSlotLambda: @Composable () -> Unit = {
        FlexTabBarSlot()
    }
    /**
     * Item shown when the list fails to load, offset 32dp from the top.
     */
    val emptyStateLambda: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "목록을 불러오지 못했어요",
            message = "앱을 다시 열어 주세요. 문제가 계속되면 저장 공간을 확인해 주세요.",
            modifier = Modifier.padding(top = 32.dp),
            icon3d = FlexImages.flatEmpty,
        )
    }
    /**
     * The first card (index 0) gets no top padding and every later card gets FlexV3.cardGap, so
     * gaps appear only between cards. For example, index 2 gets cardGap above it.
     */
    val skeletonItemLambda: @Composable LazyItemScope.(Int) -> Unit = { index ->
        FlexSkeletonCard(
            modifier = Modifier.padding(top = if (index == 0) 0.dp else FlexV3.cardGap),
            rows = 3,
            iconSize = 44.dp,
        )
    }
}
