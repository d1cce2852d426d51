/*
 * Shared styling for the app's outlined text fields: a corner shape, a fill color, and a full
 * TextFieldColors set built from FlexColors tokens. Every container slot uses grey100, the same
 * value as containerColor. The border is transparent unless the field is focused (blue500) or in
 * error (red500), so an idle field shows as a plain grey fill.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens

object FlexTextFieldDefaults {
    /**
     * Taken directly from FlexShapeTokens.field, so text fields follow the theme's corner token.
     */
    val shape: RoundedCornerShape = FlexShapeTokens.field

    /**
     * Matches every container slot in colors(), so both must be changed together when the fill
     * changes.
     */
    val containerColor: Color = FlexColors.grey100

    /**
     * Composable because OutlinedTextFieldDefaults.colors must be called inside composition. The
     * error state turns the cursor, border, icons and label red500 and the supporting text red600,
     * but keeps the text, prefix and suffix at their normal greys. The disabled state dims most
     * content to grey400 and the placeholder to grey300.
     */
    @Composable
    fun colors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = FlexColors.grey900,
        unfocusedTextColor = FlexColors.grey900,
        disabledTextColor = FlexColors.grey400,
        errorTextColor = FlexColors.grey900,
        focusedContainerColor = FlexColors.grey100,
        unfocusedContainerColor = FlexColors.grey100,
        disabledContainerColor = FlexColors.grey100,
        errorContainerColor = FlexColors.grey100,
        cursorColor = FlexColors.blue500,
        errorCursorColor = FlexColors.red500,
        focusedBorderColor = FlexColors.blue500,
        unfocusedBorderColor = Color.Transparent,
        disabledBorderColor = Color.Transparent,
        errorBorderColor = FlexColors.red500,
        focusedLeadingIconColor = FlexColors.blue500,
        unfocusedLeadingIconColor = FlexColors.grey500,
        disabledLeadingIconColor = FlexColors.grey400,
        errorLeadingIconColor = FlexColors.red500,
        focusedTrailingIconColor = FlexColors.grey700,
        unfocusedTrailingIconColor = FlexColors.grey500,
        disabledTrailingIconColor = FlexColors.grey400,
        errorTrailingIconColor = FlexColors.red500,
        focusedLabelColor = FlexColors.blue500,
        unfocusedLabelColor = FlexColors.grey600,
        disabledLabelColor = FlexColors.grey400,
        errorLabelColor = FlexColors.red500,
        focusedPlaceholderColor = FlexColors.grey400,
        unfocusedPlaceholderColor = FlexColors.grey400,
        disabledPlaceholderColor = FlexColors.grey300,
        errorPlaceholderColor = FlexColors.grey400,
        focusedSupportingTextColor = FlexColors.grey500,
        unfocusedSupportingTextColor = FlexColors.grey500,
        disabledSupportingTextColor = FlexColors.grey400,
        errorSupportingTextColor = FlexColors.red600,
        focusedPrefixColor = FlexColors.grey600,
        unfocusedPrefixColor = FlexColors.grey600,
        disabledPrefixColor = FlexColors.grey400,
        errorPrefixColor = FlexColors.grey600,
        focusedSuffixColor = FlexColors.grey700,
        unfocusedSuffixColor = FlexColors.grey700,
        disabledSuffixColor = FlexColors.grey400,
        errorSuffixColor = FlexColors.grey700,
    )
}
