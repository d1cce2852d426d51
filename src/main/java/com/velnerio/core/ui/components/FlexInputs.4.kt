package com.velnerio.core.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors

private val FieldMinHeight = 52.dp
private val FocusRingWidth = 1.5.dp

/**
 * Shared decorated shell: optional label above an input container (leading icon,
 * prefix/suffix, trailing content) with supporting text. The actual input is
 * [innerTextField]; the focus ring animates in when [focused].
 */
@Composable
private fun FlexFieldDecoration(
    innerTextField: @Composable () -> Unit,
    isEmpty: Boolean,
    focused: Boolean,
    label: String?,
    placeholder: String?,
    leadingIcon: ImageVector?,
    prefix: String?,
    suffix: String?,
    trailingIcon: (@Composable () -> Unit)?,
    supportingText: String?,
    isError: Boolean,
    enabled: Boolean,
    singleLine: Boolean,
    placeholderMaxLines: Int,
    textStyle: TextStyle,
    containerColor: Color,
) {
    // Error outranks focus. The resting target is fully transparent blue rather than
    // Color.Transparent, so the ring fades in and out in blue instead of passing through a grey
    // tint from transparent black.
    val ringColor by animateColorAsState(
        targetValue = when {
            isError -> FlexColors.red500
            focused -> FlexColors.blue500
            else -> FlexColors.blue500.copy(alpha = 0f)
        },
        animationSpec = tween(150),
        label = "fieldRing",
    )
    // Priority is disabled, then error, then focus, so a disabled field never shows a red or blue
    // label even when isError or focused is true.
    val labelColor by animateColorAsState(
        targetValue = when {
            !enabled -> FlexColors.grey400
            isError -> FlexColors.red600
            focused -> FlexColors.blue500
            else -> FlexColors.grey600
        },
        animationSpec = tween(150),
        label = "fieldLabel",
    )

    Column {
        // A blank label is skipped together with its 8dp spacer, so the container sits flush at
        // the top.
        if (!label.isNullOrBlank()) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                color = labelColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = FieldMinHeight)
                .background(containerColor, FlexTextFieldDefaults.shape)
                .border(
                    width = FocusRingWidth,
                    color = ringColor,
                    shape = FlexTextFieldDefaults.shape,
                )
                .padding(start = if (leadingIcon != null) 14.dp else 16.dp, end = if (trailingIcon != null) 4.dp else 16.dp),
            verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
        ) {
            if (leadingIcon != null) {
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    tint = if (focused && !isError) FlexColors.blue500 else FlexColors.grey500,
                    modifier = Modifier
                        .padding(top = if (singleLine) 0.dp else 15.dp)
                        .size(20.dp)
                )
                Spacer(Modifier.width(10.dp))
            }
            // Prefix and suffix use isNullOrEmpty, so a whitespace-only value is still drawn and
            // still takes space.
            if (!prefix.isNullOrEmpty()) {
                Text(
                    text = prefix,
                    color = FlexColors.grey600,
                    style = textStyle,
                    modifier = Modifier.padding(top = if (singleLine) 0.dp else 14.dp, end = 4.dp)
                )
            }
            // The placeholder is emitted first so the input draws above it in the same Box and
            // receives touches.
            Box(Modifier.weight(1f).padding(vertical = 14.dp), contentAlignment = Alignment.CenterStart) {
                // Placeholder is drawn underneath the input while the field is empty.
                if (isEmpty && !placeholder.isNullOrEmpty()) {
                    Text(
                        text = placeholder,
                        color = FlexColors.grey400,
                        style = textStyle,
                        maxLines = placeholderMaxLines,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                innerTextField()
            }
            if (!suffix.isNullOrEmpty()) {
                Text(
                    text = suffix,
                    color = if (enabled) FlexColors.grey700 else FlexColors.grey400,
                    style = textStyle.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.padding(start = 6.dp, top = if (singleLine) 0.dp else 14.dp)
                )
            }
            if (trailingIcon != null) {
                Box(Modifier.padding(start = 4.dp), contentAlignment = Alignment.Center) {
                    trailingIcon()
                }
            }
        }

        // Supporting text turns red when isError is set, so an error message must be passed here
        // to be shown.
        if (!supportingText.isNullOrBlank()) {
            Text(
                text = supportingText,
                style = MaterialTheme.typography.bodySmall,
                color = if (isError) FlexColors.red600 else FlexColors.grey500,
                modifier = Modifier.padding(start = 4.dp, top = 6.dp)
            )
        }
    }
}
