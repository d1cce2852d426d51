/*
 * Pairs a container fill with a matching content color for each pill variant, all taken from the
 * shared FlexColors palette.
 */
package com.velnerio.core.ui.components

import androidx.compose.ui.graphics.Color
import com.velnerio.core.ui.theme.FlexColors

enum class FlexPillStyle(val container: Color, val content: Color) {
    Grey(FlexColors.grey100, FlexColors.grey700),
    Blue(FlexColors.blue50, FlexColors.blue600),
    Solid(FlexColors.blue500, FlexColors.white);
}
