package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsIgnoringVisibility
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBarsIgnoringVisibility
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable

/**
 * 시스템 바와 display cutout 이 차지하는 영역을 함께 확보하는 시스템 인셋 모음.
 */
@OptIn(ExperimentalLayoutApi::class)
object FlexWindowInsets {
    /** status bar + display cutout 의 상단 + 좌우 수평만 적용 */
    val top: WindowInsets
        /**
         * The IgnoringVisibility variants reserve bar space even while the bars are hidden, so
         * content does not shift when they appear.
         */
        @Composable get() = WindowInsets.statusBarsIgnoringVisibility
            .union(WindowInsets.displayCutout)
            .only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)

    /** navigation bar + display cutout 의 하단 + 좌우 수평만 적용 */
    val bottom: WindowInsets
        /**
         * Top and bottom both keep the horizontal sides, so a side cutout is padded by either one.
         */
        @Composable get() = WindowInsets.navigationBarsIgnoringVisibility
            .union(WindowInsets.displayCutout)
            .only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)

    /** 사방 모든 시스템 바 + cutout */
    val systemBars: WindowInsets
        @Composable get() = WindowInsets.statusBarsIgnoringVisibility
            .union(WindowInsets.navigationBarsIgnoringVisibility)
            .union(WindowInsets.displayCutout)

    /** 키보드(IME) 가 올라오면 그 높이만큼 추가되는 시스템 바 + cutout */
    val safeContent: WindowInsets
        /**
         * union takes the larger value per side, not the sum. With a 48px navigation bar and a
         * 900px keyboard, the bottom inset is 900px.
         */
        @Composable get() = systemBars.union(WindowInsets.ime)
}
