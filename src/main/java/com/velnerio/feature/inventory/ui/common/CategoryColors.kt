package com.velnerio.feature.inventory.ui.common

import androidx.compose.ui.graphics.Color

/** 카테고리 한 종류의 색 묶음: 점(dot), 배경(container), 글자(content). */
data class CategoryColors(
    val dot: Color,
    val container: Color,
    val content: Color,
)
