/*
 * Pairs each button size with a height from FlexDimens and a horizontal padding that shrinks 4.dp
 * per step down.
 */
package com.velnerio.core.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexDimens

enum class FlexButtonSize(val height: Dp, val horizontalPadding: Dp) {
    Large(FlexDimens.buttonHeight, 20.dp),
    Medium(FlexDimens.buttonHeightMedium, 16.dp),
    Small(FlexDimens.buttonHeightSmall, 12.dp),
}
