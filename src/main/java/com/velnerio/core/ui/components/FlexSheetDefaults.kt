package com.velnerio.core.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Both values are in dp, so they scale with screen density.
 */
object FlexSheetDefaults {
    /**
     * Max width for sheet content, in dp.
     */
    val maxWidth: Dp = 640.dp

    /**
     * Horizontal padding for sheet content.
     */
    val horizontalPadding: Dp = 24.dp
}
