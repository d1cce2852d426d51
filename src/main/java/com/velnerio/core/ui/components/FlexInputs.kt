package com.velnerio.core.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors

// Text field that draws its own frame, label and affixes through FlexFieldDecoration.
@Composable
fun FlexTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    suffix: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = true,
    minLines: Int = 1,
    isError: Boolean = false,
    supportingText: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    bringIntoViewRequester: BringIntoViewRequester? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    prefix: String? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    interactionSource: MutableInteractionSource? = null,
    containerColor: Color = FlexTextFieldDefaults.containerColor,
) {
    // The fallback source is remembered so that focus state survives recomposition. The same
    // source goes to BasicTextField, so isFocused always tracks this field.
    val resolvedInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    // Focus drives both the decoration and whether the field asks to be brought into view.
    val isFocused by resolvedInteractionSource.collectIsFocusedAsState()
    // A single-line field always gets one line; otherwise maxLines is raised to at least 1, so a
    // caller's 0 becomes 1.
    val sanitizedMaxLines = if (singleLine) 1 else maxOf(maxLines, 1)
    // BasicTextField rejects minLines below 1 or above maxLines, so minLines is clamped into
    // 1..sanitizedMaxLines. For example, minLines 5 with maxLines 3 becomes 3.
    val sanitizedMinLines = if (singleLine) 1 else minLines.coerceIn(1, sanitizedMaxLines)

    // The caller's modifier comes first, and the bring-into-view behaviour is chained after it.
    val inputModifier = modifier
        .then(imeBringIntoView(bringIntoViewRequester, isFocused))

    val resolvedTextStyle = resolveFieldTextStyle(textStyle = textStyle, enabled = enabled)
    val keyboardOptions = KeyboardOptions(
        capitalization = capitalization,
        keyboardType = keyboardType,
        imeAction = imeAction,
    )
    // An error switches the cursor from blue to red.
    val accentColor = if (isError) FlexColors.Red500 else FlexColors.Blue500

    BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = inputModifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = resolvedTextStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = sanitizedMaxLines,
            minLines = sanitizedMinLines,
            visualTransformation = visualTransformation,
            interactionSource = resolvedInteractionSource,
            cursorBrush = SolidColor(accentColor),
            decorationBox = { innerTextField ->
                FlexFieldDecoration(
                    innerTextField,
                    value.isEmpty(),
                    isFocused,
                    label,
                    placeholder,
                    leadingIcon,
                    prefix,
                    suffix,
                    trailingIcon,
                    supportingText,
                    isError,
                    enabled,
                    singleLine,
                    sanitizedMaxLines,
                    textStyle,
                    containerColor,
                )
            },
        )
}

private const val BringIntoViewDelayMillis = 160L
private val FieldMinHeight = 52.dp
private val FocusRingWidth = 1.5.dp
