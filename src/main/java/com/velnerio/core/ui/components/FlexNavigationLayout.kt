package com.velnerio.core.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 앱의 네비게이션이 그려지는 방식. */
enum class FlexNavigationLayout {
    /** 가로폭이 좁을 때, 또는 중간 폭에 세로가 충분할 때. */
    BottomBar,

    /** 가로폭이 넓을 때, 또는 중간 폭에 세로가 낮은 가로창일 때 쓰는 rail. */
    Rail,
    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        /**
         * - Rail: width >= 840dp OR (width >= 600dp AND height < 480dp)
         * - BottomBar: 그 외
         */
        fun forWindow(widthDp: Dp, heightDp: Dp): FlexNavigationLayout =
            if (widthDp >= 840.dp ||
                (widthDp >= 600.dp && heightDp < 480.dp)
            ) {
                // For example, 700x400dp gives Rail, while 700x900dp gives BottomBar.
                Rail
            } else {
                BottomBar
            }
    }
}
