/*
 * Renders an amount as one end-aligned, ellipsized line with tabular digits. The Long overload
 * builds the string (formatted number plus unit, or the placeholder for null), resolves a concrete
 * color, then delegates to the String overload, which applies tabular numbers and an optional
 * weight override.
 */
package com.velnerio.core.ui.components

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.withTabularNumbers

@Composable
fun AmountText(
    amount: Long?,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = FontWeight.Bold,
    textAlign: TextAlign = TextAlign.End,
    unit: String = "원",
    placeholder: String = "-",
) {
    // Recomputed only when amount, unit or placeholder change; for example, null with defaults
    // yields "-".
    val text = remember(amount, unit, placeholder) {
        amount?.let { KoreanFormat.number(it) + unit } ?: placeholder
    }
    // Resolution order is the explicit color, then the style's color, then grey900, so this
    // overload never passes an unspecified color.
    val textColor = color.takeIf { it != Color.Unspecified }
        ?: style.color.takeIf { it != Color.Unspecified }
        ?: FlexColors.grey900
    AmountText(
        text = text,
        modifier = modifier,
        style = style,
        color = textColor,
        fontWeight = fontWeight,
        textAlign = textAlign,
    )
}

@Composable
fun AmountText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign = TextAlign.End,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        textAlign = textAlign,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = style.withTabularNumbers().let { resolved ->
            if (fontWeight != null) resolved.copy(fontWeight = fontWeight) else resolved
        },
    )
}
