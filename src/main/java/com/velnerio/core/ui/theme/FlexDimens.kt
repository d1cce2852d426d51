package com.velnerio.core.ui.theme

import androidx.compose.ui.unit.dp

object FlexDimens {
    // Screen & Content
    val ScreenPadding      = 20.dp
    val ScreenPaddingLarge = 24.dp

    val CardPadding        = 20.dp
    val CardPaddingLarge   = 24.dp

    // 4-pt grid: 4/8/12/16/20/24/32
    val Space4  = 4.dp
    val Space8  = 8.dp
    val Space12 = 12.dp
    val Space16 = 16.dp
    val Space20 = 20.dp
    val Space24 = 24.dp
    val Space32 = 32.dp

    /**
     * 10.dp is not a multiple of 4, so it stays outside the SpaceN grid.
     */
    val CardGap            = 10.dp

    // Components
    val ButtonHeight       = 56.dp
    val ButtonHeightMedium = 48.dp
    val ButtonHeightSmall  = 36.dp

    val TopBarHeight       = 56.dp
    val ListRowHeight      = 64.dp
    val ListIconSize       = 44.dp
    val TableLabelWidth    = 96.dp
    /**
     * Matches the Material minimum touch size of 48.dp.
     */
    val MinTouchTarget     = 48.dp

    val Hairline               = 1.dp
    val SectionDivider         = 12.dp

    // Adaptive layout widths
    val ContentMaxWidth        = 640.dp
    val ListPaneWidth          = 400.dp
}
