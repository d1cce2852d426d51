package com.velnerio.core.ui.components

import androidx.compose.ui.graphics.Color

/**
 * 컨테이너/콘텐츠/악센트/액션 4 가지 색 토큰 묶음.
 */
data class FlexToneColors(
    val container: Color,
    val content: Color,
    val accent: Color,
    val action: Color,
)
