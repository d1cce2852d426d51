package com.velnerio.core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic colors that are not part of the Material 3 scheme. A small, intentional set of
 * success / warning / gold tokens.
 */
data class FlexExtendedColors(
    val success: Color,
    val onSuccess: Color,
    val successContainer: Color,
    val warning: Color,
    val onWarning: Color,
    val warningContainer: Color,
    val gold: Color,
    val onGold: Color,
    val cardBorder: Color,
    val surfaceSubtle: Color,
    val textMuted: Color,
    val scrim: Color,
    val onSuccessContainer: Color = FlexColors.Green600,
    val onWarningContainer: Color = FlexColors.Orange600,
    val goldContainer: Color = FlexColors.Orange50,
    val onGoldContainer: Color = FlexColors.Orange600,
    val isDark: Boolean = false,
)
