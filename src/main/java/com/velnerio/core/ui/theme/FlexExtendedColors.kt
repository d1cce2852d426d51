package com.velnerio.core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic colors that are not part of the Material 3 scheme. A small, intentional set of
 * success / warning / priority tokens.
 */
data class FlexExtendedColors(
    val success: Color,
    val successForeground: Color,
    val successContainer: Color,
    val warning: Color,
    val warningForeground: Color,
    val warningContainer: Color,
    val priorityHigh: Color,
    val priorityHighForeground: Color,
    val priorityNone: Color,
    val priorityNoneForeground: Color,
    val textHint: Color,
    val scrim: Color,
    val statusStable: Color,
    val statusWarning: Color,
    val statusWarningContainer: Color,
    val statusWarningForeground: Color,
    val isDark: Boolean = false,
    val onSuccessContainer: Color = FlexColors.green600,
    val onWarningContainer: Color = FlexColors.orange600,
)
