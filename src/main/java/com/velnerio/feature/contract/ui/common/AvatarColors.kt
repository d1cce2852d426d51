package com.velnerio.feature.contract.ui.common

import androidx.compose.ui.graphics.Color

/** 아바타 컨테이너·콘텐츠 색 한 쌍입니다. */
data class AvatarColors(
    val container: Color,
    val content: Color,
)
