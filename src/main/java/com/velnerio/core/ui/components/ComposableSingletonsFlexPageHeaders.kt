/*
 * Holds top-level composable lambdas for a sample set of page headers. pageHeadersContent stacks
 * two FlexTabHeader rows and a FlexPageTitle in a Column, and passes the other vals in as their
 * actions and trailing slots.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Cached composable lambdas (Compose 최적화): 재컴포지션 시 동일 인스턴스 유지로 skip 유도
internal val emptyTabContent: @Composable (RowScope.() -> Unit) = {}

/**
 * Gives the header's action row two text links, in list order.
 */
internal val tabLinksContent: @Composable (RowScope.() -> Unit) = {
    FlexHeaderLinks(
        links = listOf("AI 계정" to {}, "설정" to {}),
    )
}

internal val settingsLinkContent: @Composable (RowScope.() -> Unit) = {
    FlexHeaderLink("설정", {})
}

/**
 * Shown at 48.dp as the trailing slot of the page title below.
 */
internal val flatPriceIconContent: @Composable () -> Unit = { Icon3D(FlexImages.flatPrice, size = 48.dp) }

internal val pageHeadersContent: @Composable () -> Unit =
    {
        Column {
            // WindowInsets(0) sets every side's inset to zero, so this header adds no system-bar
            // padding.
            FlexTabHeader(title = "전체", windowInsets = WindowInsets(0), actions = tabLinksContent)
            FlexTabHeader(
                title = "홈",
                subtitle = "11월 12일 목요일",
                windowInsets = WindowInsets(0),
                actions = settingsLinkContent,
            )
            FlexPageTitle(
                title = "그립 가격표",
                subtitle = "총 24종 · 매장 가격표 기준",
                trailing = flatPriceIconContent,
            )
        }
    }
