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
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.LineBreak

import com.velnerio.core.ui.theme.FlexColors

/**
 * Standard Flex text field.
 *
 * Wraps [BasicTextField] and draws its chrome through [FlexFieldDecoration].
 *
 * @param singleLine When `true`, Return/IME “Done” does not insert a newline (single physical
 *   line). Use `false` for [maxLines] / [minLines] to grow while user input wraps across lines.
 * @param minLines Minimum visible lines (`minLines` on [BasicTextField]). Default `1`.
 * @param maxLines Maximum visible lines for multiline; defaults to `1` when [singleLine] is `true`,
 *   otherwise to [Int.MAX_VALUE] for unbounded growth. Ignored for layout when [singleLine] is `true`.
 * @param textStyle Typography baseline resolved via [resolveFieldTextStyle] (enabled/disabled colors).
 * @param isError Input validation failed; drives [FlexFieldDecoration] error chrome and the cursor color.
 * @param capitalization Soft-keyboard shift / auto-capitalization ([KeyboardOptions.capitalization]);
 *   defaults to [KeyboardCapitalization.None]. Pass [KeyboardCapitalization.Sentences] for prose inputs.
 * @param containerColor Filled container [Color].
 */
@Composable
fun FlexTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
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
    // Focus is collected from the same source handed to BasicTextField, so isFocused tracks this
    // field. A caller-supplied source lets the caller observe the same focus and press events.
    val rememberedInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    val isFocused by rememberedInteractionSource.collectIsFocusedAsState()

    // Pair order is (max, min), matching the destructuring. A single-line field always gets 1 to
    // 1, whatever maxLines or minLines were passed.
    val (effectiveMaxLines, effectiveMinLines) =
        if (singleLine) {
            1 to 1
        } else {
            // BasicTextField requires 1 <= minLines <= maxLines, so both are clamped here. For
            // example, maxLines = 0 and minLines = 3 give 1 to 1, and maxLines = 4 and minLines =
            // 6 give 4 to 4.
            val clampedMax = maxLines.coerceAtLeast(1)
            val clampedMin = minLines.coerceIn(1, clampedMax)
            clampedMax to clampedMin
        }

    // isFocused is a state read in composition, so this modifier chain is rebuilt whenever focus
    // changes.
    val effectiveModifier = modifier.then(
        imeBringIntoView(
            bringIntoViewRequester,
            isFocused,
        )
    )

    val resolvedTextStyle = resolveFieldTextStyle(textStyle, enabled)

    // The decoration's isEmpty check uses the raw value text, not the visualTransformation output,
    // so a transformation that adds characters still shows the placeholder on empty input.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = effectiveModifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = resolvedTextStyle,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction,
            capitalization = capitalization,
        ),
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = effectiveMaxLines,
        minLines = effectiveMinLines,
        visualTransformation = visualTransformation,
        interactionSource = rememberedInteractionSource,
        cursorBrush = SolidColor(if (isError) FlexColors.red500 else FlexColors.blue500),
        decorationBox = @Composable { inner ->
            // Arguments: inner field, isEmpty, isFocused, label, placeholder, leadingIcon, prefix,
            // suffix, trailingIcon, supporting text, isError, enabled, singleLine, maxLines,
            // textStyle, containerColor.
            FlexFieldDecoration(
                inner,
                value.text.isEmpty(),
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
                effectiveMaxLines,
                textStyle,
                containerColor,
            )
        },
    )
}

/**
 * The enabled and disabled fallback colors apply only when textStyle.color is unspecified. An
 * explicit color in the passed style is kept even when the field is disabled.
 */
private fun resolveFieldTextStyle(textStyle: TextStyle, enabled: Boolean): TextStyle {
    val textColor = if (enabled) {
        textStyle.color.takeOrElse { FlexColors.grey900 }
    } else {
        textStyle.color.takeOrElse { FlexColors.grey400 }
    }
    // LineBreak.Simple is always set, replacing any lineBreak the caller's style carried.
    return textStyle.copy(
        color = textColor,
        lineBreak = LineBreak.Simple,
    )
}
