package com.velnerio.core.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Shape 토큰 — 테마의 라운드값.
 *
 * - extraSmall 14
 * - small (pill, 50%)
 * - medium 16
 * - large 20
 * - extraLarge 28
 */
val FlexShapes = Shapes(
    extraSmall = RoundedCornerShape(14.dp),
    small = RoundedCornerShape(50),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)
