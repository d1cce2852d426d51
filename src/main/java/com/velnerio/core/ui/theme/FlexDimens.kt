/*
 * Holds fixed dp sizes for spacing, component heights and adaptive layout widths, each a constant
 * on a singleton that is read directly with no setup.
 */
package com.velnerio.core.ui.theme

import androidx.compose.ui.unit.dp

object FlexDimens {
    // Screen & Content
    val screenPadding      = 20.dp
    val screenPaddingLarge = 24.dp

    val cardPadding        = 20.dp
    val cardPaddingLarge   = 24.dp

    // 4-pt grid: 4/8/12/16/20/24/32
    val space4  = 4.dp
    val space8  = 8.dp
    val space12 = 12.dp
    val space16 = 16.dp
    val space20 = 20.dp
    val space24 = 24.dp
    val space32 = 32.dp

    /**
     * At 10dp this sits between space8 and space12, off the 4-pt grid listed above.
     */
    val cardGap            = 10.dp

    // Components
    val buttonHeight       = 56.dp
    val buttonHeightMedium = 48.dp
    val buttonHeightSmall  = 36.dp

    val topBarHeight       = 56.dp
    val listRowHeight      = 64.dp
    val listIconSize       = 44.dp
    val tableLabelWidth    = 96.dp
    /**
     * Equals buttonHeightMedium, while buttonHeightSmall at 36dp is shorter than this.
     */
    val minTouchTarget     = 48.dp

    val hairline               = 1.dp
    val sectionDivider         = 12.dp

    // Adaptive layout widths
    val contentMaxWidth        = 640.dp
    val listPaneWidth          = 400.dp
}
