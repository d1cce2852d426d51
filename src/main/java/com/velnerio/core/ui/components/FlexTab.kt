package com.velnerio.core.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** 탭 정의. icon은 미선택, selectedIcon은 선택 상태. */
data class FlexTab(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector = icon,
    /** 숫자 없이 점 배지를 표시할지 여부. */
    val showDot: Boolean = false,
    val badgeCount: Int = 0,
    val contentDescription: String? = null,
)
