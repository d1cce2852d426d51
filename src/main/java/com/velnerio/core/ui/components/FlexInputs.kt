/*
 * Builds the app's Compose input controls: two text field variants, a search field, a chip group,
 * a segmented tab bar and a count badge. Both text field overloads feed a BasicTextField whose
 * decorationBox is FlexFieldDecoration. They share resolveFieldTextStyle for text colour and the
 * imeBringIntoView modifier for keeping a focused field visible above the soft keyboard. Every
 * control is stateless toward its caller: the value, selection or index comes in as a parameter
 * and changes go back out through callbacks. Internal state is limited to remembered interaction
 * sources and animated colours or offsets derived from those parameters.
 */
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
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest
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
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.IconButton
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.ui.semantics.Role
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import com.velnerio.core.ui.theme.rememberReducedMotion
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.hapticfeedback.HapticFeedback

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
    // A remembered fallback source survives recomposition. The one resolved source drives both the
    // focus state read here and the BasicTextField itself, so the decoration's focus styling
    // follows real focus. A caller that passes its own source can observe the same focus events.
    val resolvedInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    val isFocused by resolvedInteractionSource.collectIsFocusedAsState()
    // Multiline limits are clamped before they reach BasicTextField. For example, maxLines = 0
    // with singleLine = false becomes 1. The Int.MAX_VALUE default passes through unchanged.
    val sanitizedMaxLines = if (singleLine) 1 else maxOf(maxLines, 1)
    // Min is clamped into 1..max. With minLines = 5 and maxLines = 3 this gives 3; with minLines =
    // 0 it gives 1. A single-line field is forced to 1/1 whatever was passed.
    val sanitizedMinLines = if (singleLine) 1 else minLines.coerceIn(1, sanitizedMaxLines)

    // The caller's modifier comes first, and the requester modifier is appended so it attaches to
    // the same field node.
    val inputModifier = modifier
        .then(imeBringIntoView(bringIntoViewRequester, isFocused))

    // Only the field's own input text uses the resolved style. The decoration still receives the
    // raw textStyle and sets its own colours for placeholder, prefix and suffix.
    val resolvedTextStyle = resolveFieldTextStyle(textStyle = textStyle, enabled = enabled)
    val keyboardOptions = KeyboardOptions(
        capitalization = capitalization,
        keyboardType = keyboardType,
        imeAction = imeAction,
    )
    // The cursor turns red while isError is true, and the ring in FlexFieldDecoration follows the
    // same rule.
    val accentColor = if (isError) FlexColors.red500 else FlexColors.blue500

    // isEmpty is computed from the raw value, not from the visually transformed text. A masked
    // field therefore shows its placeholder only when the underlying string is empty.
    // sanitizedMaxLines also caps the placeholder's line count.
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
/**
 * Minimum height of the container row in FlexFieldDecoration, so an empty single-line field keeps
 * a fixed touch height.
 */
private val FieldMinHeight = 52.dp
/**
 * The ring border is drawn in every state at this width. When idle its colour is fully
 * transparent, so focusing and error changes only animate colour.
 */
private val FocusRingWidth = 1.5.dp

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
    // Same fallback as the String overload: one remembered source shared by focus tracking and the
    // field.
    val rememberedInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    val isFocused by rememberedInteractionSource.collectIsFocusedAsState()

    // The pair is ordered (max, min), and the destructuring order must match it. Example:
    // singleLine = false, maxLines = 4, minLines = 6 gives (4, 4). singleLine = true always gives
    // (1, 1).
    val (effectiveMaxLines, effectiveMinLines) =
        if (singleLine) {
            1 to 1
        } else {
            val clampedMax = maxLines.coerceAtLeast(1)
            val clampedMin = minLines.coerceIn(1, clampedMax)
            clampedMax to clampedMin
        }

    // The bring-into-view modifier is appended after the caller's modifier, so it is attached to
    // this field's node.
    val effectiveModifier = modifier.then(
        imeBringIntoView(
            bringIntoViewRequester,
            isFocused,
        )
    )

    // Only the input text gets the resolved colour. The raw textStyle is handed to the decoration
    // below.
    val resolvedTextStyle = resolveFieldTextStyle(textStyle, enabled)

    // effectiveMaxLines is passed to the decoration as the placeholder's line limit, so a
    // single-line field ellipsizes a long placeholder after one line.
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
 * An explicitly set colour in textStyle wins in both states. Only an unspecified colour falls back
 * to grey900 when enabled or grey400 when disabled. So a caller passing a red style keeps red text
 * even while disabled.
 */
private fun resolveFieldTextStyle(textStyle: TextStyle, enabled: Boolean): TextStyle {
    val textColor = if (enabled) {
        textStyle.color.takeOrElse { FlexColors.grey900 }
    } else {
        textStyle.color.takeOrElse { FlexColors.grey400 }
    }
    // copy keeps every other attribute of the caller's style and replaces only colour and line
    // breaking. LineBreak.Simple is applied to every field regardless of the style passed in.
    return textStyle.copy(
        color = textColor,
        lineBreak = LineBreak.Simple,
    )
}

// Private helper that keeps an input field in view when the soft keyboard opens.
@Composable
private fun imeBringIntoView(external: BringIntoViewRequester?, focused: Boolean): Modifier {
    // This requester is owned by the field itself and is attached through the returned modifier,
    // so each call site gets its own.
    val selfRequester = remember { BringIntoViewRequester() }
    // rememberUpdatedState lets the running effect see the latest external requester without
    // restarting when the caller swaps it.
    val latestRequester by rememberUpdatedState(external)
    // The ime insets object is read in composition, while its bottom value is read inside
    // snapshotFlow so changes are observed as the keyboard animates.
    val ime = WindowInsets.ime
    val density = LocalDensity.current

    // Keyed on focus. Gaining focus starts keyboard tracking, and losing focus cancels the
    // collecting coroutine; the restarted effect then returns at once.
    LaunchedEffect(focused) {
        // No tracking while unfocused, so an unfocused field never scrolls itself into view when
        // the keyboard opens for another field.
        if (!focused) return@LaunchedEffect
        // Re-run whenever the keyboard height changes while the field is focused.
        snapshotFlow { ime.getBottom(density) }
            .collectLatest { bottom ->
                if (bottom > 0) {
                    // bringIntoView suspends. collectLatest cancels an unfinished request when the
                    // inset height changes again mid-animation, so only the latest keyboard height
                    // results in a completed scroll.
                    selfRequester.bringIntoView()
                    // The external requester runs after the field's own request completes. This
                    // lets a caller bring a larger surrounding area into view once the field
                    // itself is visible.
                    latestRequester?.bringIntoView()
                }
            }
    }

    // Returned for the caller to chain after its modifier. The effect above only has a target once
    // this modifier is attached.
    return Modifier.bringIntoViewRequester(selfRequester)
}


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
    // Error outranks focus: an errored field keeps a red ring even while unfocused. The idle
    // target is blue500 with zero alpha rather than a different colour, so the hue stays blue500
    // and only opacity animates.
    val ringColor by animateColorAsState(
        targetValue = when {
            isError -> FlexColors.red500
            focused -> FlexColors.blue500
            else -> FlexColors.blue500.copy(alpha = 0f)
        },
        animationSpec = tween(150),
        label = "fieldRing",
    )
    // Disabled outranks error, which outranks focus. A disabled field with isError = true
    // therefore shows a grey400 label.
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

    // Label and supporting text sit outside the bordered row, so the ring surrounds only the input
    // container.
    Column {
        // A blank label such as "  " is treated as absent, and the 8dp spacer is dropped with it.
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

        // Background and border share FlexTextFieldDefaults.shape. The padding comes after them,
        // so it insets the content but not the frame. End padding shrinks to 4dp when a trailing
        // slot exists because that slot adds its own 4dp start padding.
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
            // For multiline fields the row is top-aligned, and the 15dp top padding offsets the
            // 20dp icon into the area of the first text line. Focus tints it blue only when there
            // is no error.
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
            // Unlike the label, a whitespace-only prefix is still drawn, because only null or
            // empty hides it.
            if (!prefix.isNullOrEmpty()) {
                Text(
                    text = prefix,
                    color = FlexColors.grey600,
                    style = textStyle,
                    modifier = Modifier.padding(top = if (singleLine) 0.dp else 14.dp, end = 4.dp)
                )
            }
            // The input box takes the remaining width via weight(1f). Its 14dp vertical padding
            // matches the top offsets used by the prefix and suffix in multiline mode.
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
                // Drawn after the placeholder, so the editable text and cursor paint on top of it.
                innerTextField()
            }
            // The suffix colour reacts to enabled, but the prefix colour stays grey600 in both
            // states.
            if (!suffix.isNullOrEmpty()) {
                Text(
                    text = suffix,
                    color = if (enabled) FlexColors.grey700 else FlexColors.grey400,
                    style = textStyle.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.padding(start = 6.dp, top = if (singleLine) 0.dp else 14.dp)
                )
            }
            // The trailing content is wrapped in a centred box with 4dp start padding. Its size
            // and touch target come from what the caller passes.
            if (trailingIcon != null) {
                Box(Modifier.padding(start = 4.dp), contentAlignment = Alignment.Center) {
                    trailingIcon()
                }
            }
        }

        // Supporting text turns red600 with isError, and a blank string hides it entirely.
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

// ---------------------------------------------------------------------------
// FlexSearchField — 검색 전용 (leading 아이콘 내장 + ImeAction.Search)
// ---------------------------------------------------------------------------

/**
 * 검색 전용 입력. leading 검색 아이콘이 내장된 텍스트 필드.
 *
 * - [onSearch] 는 IME Search 키 콜백.
 * - [containerColor] 는 필드 배경색.
 */
@Composable
fun FlexSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "검색",
    onSearch: ((String) -> Unit)? = null,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    clearContentDescription: String = "검색어 지우기",
    containerColor: Color = FlexTextFieldDefaults.containerColor,
) {
    // The search field always creates its own interaction source; callers cannot supply one.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // May be null when no keyboard controller is available, which is why the hide call below uses
    // a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    val textStyle = MaterialTheme.typography.bodyLarge
    // Focus ring fades between transparent and half-opaque Blue500.
    val ringColor by animateColorAsState(
        targetValue = if (focused) {
            FlexColors.blue500.copy(alpha = 0.5f)
        } else {
            FlexColors.blue500.copy(alpha = 0f)
        },
        animationSpec = tween(150),
        label = "searchRing",
    )
    val style = textStyle.copy(color = FlexColors.grey900)
    // Keyed on query so the IME Search action reports the current text. Without the key, the
    // remembered lambda would keep passing the query from its first composition.
    val keyboardActions = remember(keyboardController, onSearch, query) {
        KeyboardActions(
            onSearch = {
                keyboardController?.hide()
                onSearch?.invoke(query)
            },
        )
    }

    // The single-line field with the Search IME action, the 50dp minimum height and the
    // non-read-only state are all fixed. Only enabled and keyboardType are configurable.
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.heightIn(min = 50.dp),
        enabled = enabled,
        readOnly = false,
        textStyle = style,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = keyboardActions,
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(FlexColors.blue500),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(containerColor, FlexTextFieldDefaults.shape)
                    .border(width = 2.dp, color = ringColor, shape = FlexTextFieldDefaults.shape)
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon dims to 0.3 alpha when disabled. The placeholder colour does not change
                // with enabled.
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = null,
                    tint = FlexColors.grey900.copy(alpha = if (enabled) 0.6f else 0.3f),
                )
                Spacer(Modifier.width(8.dp))
                Box(modifier = Modifier.weight(1f)) {
                    // Drawn beneath innerTextField in the same box, so the typed text replaces it
                    // visually as soon as query is non-empty.
                    if (query.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = textStyle,
                            color = FlexColors.grey900.copy(alpha = 0.4f),
                            maxLines = 1,
                        )
                    }
                    innerTextField()
                }
                // The clear button is shown only for a non-empty query on an enabled field.
                if (query.isNotEmpty() && enabled) {
                    // Clearing reports an empty string to the caller but leaves focus and the
                    // keyboard as they are. It does not call onSearch.
                    IconButton(onClick = { onQueryChange("") }) {
                        Icon(
                            imageVector = Icons.Filled.Clear,
                            contentDescription = clearContentDescription,
                        )
                    }
                }
            }
        },
    )
}

// Decoration of the search field: search icon, placeholder, the inner text field and
// an animated clear button.
@Composable
private fun searchFieldDecoration(
    containerColor: Color,
    borderColor: State<Color>,
    query: String,
    enabled: Boolean,
    placeholder: String,
    placeholderStyle: TextStyle,
    clearDescription: String,
    onQueryChange: (String) -> Unit,
    innerTextField: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .background(containerColor, FlexShapeTokens.field)
            .border(1.dp, borderColor.value, FlexShapeTokens.field)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = FlexColors.grey500,
        )
        Spacer(Modifier.width(10.dp))
        // The placeholder is drawn under the inner text field while the query is empty.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (query.isEmpty()) {
                Text(
                    text = placeholder,
                    color = FlexColors.grey400,
                    style = placeholderStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            innerTextField()
        }
        AnimatedVisibility(
            visible = query.isNotEmpty() && enabled,
            enter = fadeIn(tween(150)) + scaleIn(FlexMotion.popSpring(), initialScale = 0.6f),
            exit = fadeOut(tween(120)) + scaleOut(tween(120), targetScale = 0.6f),
            label = "searchClear",
        ) {
            // Stable lambda (rememberable because its only capture is the stable
            // `onQueryChange`) so the button's `onClick` identity survives recomposition.
            val clearQuery = remember(onQueryChange) { { onQueryChange("") } }
            FlexIconButton(
                icon = Icons.Rounded.Cancel,
                contentDescription = clearDescription,
                onClick = clearQuery,
                tint = FlexColors.grey400,
                iconSize = 20.dp,
            )
        }
        if (query.isEmpty() || !enabled) Spacer(Modifier.width(10.dp))
    }
}

/**
 * A wrapping row of chips whose selection state lives entirely in the caller's set. Each tap is
 * reported through onToggle for the caller to update selected.
 */
@Composable
// Toggle chips laid out in a wrapping row. `multiSelect = false` turns the group into a
// single-choice group (`selectableGroup`).
fun <T> SelectableChipGroup(
    options: List<T>,
    selected: Set<T>,
    onToggle: (T) -> Unit,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    multiSelect: Boolean = true,
    enabled: Boolean = true,
    large: Boolean = false,
) {
    // Only the single-choice group is a selectable container; a multi-select group's
    // chips are independent toggle buttons, not items of a group.
    val groupModifier = if (multiSelect) modifier else modifier.selectableGroup()
    // FlowRow wraps chips onto new lines with 8dp gaps both horizontally and vertically.
    FlowRow(
        modifier = groupModifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The chip emission is split into a FlowRowScope extension, so the chips are laid out as
        // direct children of the FlowRow.
        selectableChipGroupContent(options, selected, label, multiSelect, onToggle, enabled, large)
    }
}

@Composable
private fun <T> FlowRowScope.selectableChipGroupContent(
    items: List<T>,
    selected: Set<T>,
    label: (T) -> String,
    multiSelect: Boolean,
    onToggle: (T) -> Unit,
    enabled: Boolean,
    large: Boolean,
) {
    // One chip is emitted per list entry, so duplicate options give duplicate chips that all share
    // one selected state. An empty list renders nothing.
    items.forEach { item ->
        val isSelected = item in selected
        // isSelected is captured at composition. The click guard therefore reflects the selection
        // the chip was drawn with, and is refreshed on the next recomposition after the caller
        // updates selected.
        FlexChip(
            text = label(item),
            selected = isSelected,
            // In single-select mode a selected chip cannot be toggled off.
            onClick = { if (multiSelect || !isSelected) onToggle(item) },
            enabled = enabled,
            role = if (multiSelect) Role.Checkbox else Role.RadioButton,
            large = large,
        )
    }
}

@Composable
private fun FlexChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    role: Role,
    large: Boolean,
) {
    // The background depends only on selected, so a disabled selected chip keeps its blue50 fill.
    // Only the content colour greys out.
    val backgroundColor by animateColorAsState(
        targetValue = if (selected) FlexColors.blue50 else FlexColors.grey100,
        animationSpec = tween(150),
        label = "chipBg",
    )
    // Disabled outranks selection: grey400 whenever enabled is false, otherwise blue600 when
    // selected and grey700 when not.
    val contentColor by animateColorAsState(
        targetValue = if (!enabled) FlexColors.grey400 else if (selected) FlexColors.blue600 else FlexColors.grey700,
        animationSpec = tween(150),
        label = "chipContent",
    )
    // Click handling, enabled state, the pill shape and the accessibility role are all delegated
    // to flexClickable. The role switches between checkbox and radio button depending on the group
    // mode.
    val outerModifier = Modifier.flexClickable(
        onClick,
        true,
        enabled,
        FlexShapeTokens.pill,
        role = role,
    )
    // selected is written into semantics so accessibility services report the chip's state
    // alongside the role from flexClickable. Height has a 48dp floor when large and 40dp
    // otherwise.
    Row(
        modifier = outerModifier
            .semantics { this.selected = selected }
            .background(backgroundColor)
            .heightIn(min = if (large) 48.dp else 40.dp)
            .padding(horizontal = if (large) 18.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check icon and its spacer expand horizontally on selection, so the chip widens
        // smoothly. This can reflow the chips after it in the FlowRow.
        AnimatedVisibility(
            visible = selected,
            enter = expandHorizontally(tween(150)) + fadeIn(tween(150)) +
                scaleIn(FlexMotion.popSpring(), initialScale = 0.5f),
            exit = shrinkHorizontally(tween(150)) + fadeOut(tween(100)),
            label = "chipCheck",
        ) {
            Row {
                Icon(
                    imageVector = FlexIcons.check,
                    contentDescription = null,
                    tint = contentColor,
                    modifier = Modifier.size(if (large) 18.dp else 16.dp),
                )
                Spacer(Modifier.width(4.dp))
            }
        }
        // A single line with ellipsis keeps every chip one row tall. Very long labels are
        // truncated rather than wrapped.
        Text(
            text = text,
            style = if (large) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelLarge,
            color = contentColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A horizontal tab bar with equal-width segments and a white thumb that slides behind the selected
 * one. The selected index is owned by the caller and reported back through onSelect. Haptic
 * feedback fires only when the selection actually changes.
 */
@Composable
fun SegmentedTabs(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trackColor: Color = FlexColors.grey100
) {
    val reducedMotion = rememberReducedMotion()
    val haptic = LocalHapticFeedback.current
    // The count is coerced to at least 1 so the width division below never divides by zero. With
    // an empty list, a full-width thumb is drawn and no labels appear.
    val count = options.size.coerceAtLeast(1)
    // An out-of-range index is clamped. For example, selectedIndex = 5 with three options places
    // the thumb on index 2, and -1 places it on 0.
    val index = selectedIndex.coerceIn(0, count - 1)
    val thumbShape = RoundedCornerShape(10.dp)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(trackColor)
            .padding(4.dp)
    ) {
        // maxWidth is measured inside the 4dp padding. A 308dp bar with three options has a 300dp
        // inner width, giving 100dp segments and a 200dp thumb offset for index 2.
        val segmentWidth = maxWidth / count
        // With reduced motion the thumb jumps straight to its target via snap(). Otherwise it
        // follows FlexMotion.slideSpring().
        val thumbOffset by animateDpAsState(
            targetValue = segmentWidth * index,
            animationSpec = if (reducedMotion) snap() else FlexMotion.slideSpring(),
            label = "segmentThumb"
        )

        // Sliding thumb drawn behind the selected segment.
        Box(
            modifier = Modifier
                .offset { IntOffset(thumbOffset.roundToPx(), 0) }
                .width(segmentWidth)
                .fillMaxHeight()
                .shadow(2.dp, thumbShape, clip = false, ambientColor = FlexColors.shadow, spotColor = FlexColors.shadow)
                .background(FlexColors.white, thumbShape)
        )

        // Drawn after the thumb box, so labels appear above it. Each segment uses weight(1f),
        // giving the same width as segmentWidth so the thumb lines up with a segment.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .selectableGroup(),
            verticalAlignment = Alignment.Top
        ) {
            // Segments are compared against the clamped index, so exactly one segment is marked
            // selected whenever options is non-empty.
            options.forEachIndexed { optionIndex, label ->
                val selected = optionIndex == index
                // Remembered per position in the loop. The same source drives both pressScale and
                // selectable, so the press animation and the indication react to the same touches.
                val interactionSource = remember { MutableInteractionSource() }
                val labelColor by animateColorAsState(
                    targetValue = when {
                        !enabled -> FlexColors.grey400
                        selected -> FlexColors.grey900
                        else -> FlexColors.grey500
                    },
                    animationSpec = tween(150),
                    label = "segmentLabel"
                )
                // clip(thumbShape) comes before selectable, so the press indication is confined to
                // the segment's rounded shape. The Tab role inside the selectableGroup exposes the
                // bar to accessibility as a set of tabs.
                val segmentModifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .pressScale(interactionSource, enabled = enabled)
                    .clip(thumbShape)
                    .selectable(
                        selected = selected,
                        onClick = { segmentedTabsTick(selected, haptic, onSelect, optionIndex) },
                        enabled = enabled,
                        role = Role.Tab,
                        interactionSource = interactionSource,
                        indication = FlexPressIndication.default
                    )
                // The label is centred within its segment and truncated to one line with 8dp side
                // padding, so long labels cannot widen a segment.
                Box(modifier = segmentModifier, contentAlignment = Alignment.Center) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.titleSmall,
                        color = labelColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 8.dp)
                    )
                }
            }
        }
    }
}

/**
 * Draws a rounded count badge. The minimum height and horizontal padding make single digits
 * near-circular and longer labels stretch into a pill.
 */
@Composable
fun CountBadge(
    count: Int,
    modifier: Modifier = Modifier,
    containerColor: Color = FlexColors.blue500,
    contentColor: Color = FlexColors.white,
) {
    // Counts above the cap are shown as "99+"
    val label = if (count > FlexInputDefaults.MaxBadgeCount) {
        "${FlexInputDefaults.MaxBadgeCount}+"
    } else {
        // Counts at or below the cap are shown as is. With the cap at 99, a count of 99 shows "99"
        // and 100 shows "99+". Zero and negative values are also formatted directly.
        count.toString()
    }
    // CircleShape rounds corners by half the height, so as the text widens the box it becomes a
    // pill rather than an ellipse.
    Box(
        modifier = modifier
            .heightIn(min = FlexInputDefaults.BadgeHeight)
            .background(containerColor, CircleShape)
            .padding(horizontal = FlexInputDefaults.BadgePadding),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = contentColor,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Size and cap constants used by CountBadge.
 */
private object FlexInputDefaults {
    const val MaxBadgeCount = 99
    val BadgeHeight = 20.dp
    val BadgePadding = 6.dp
}

// Selecting a tab that is not already selected gives a tick and reports the new index.
private fun segmentedTabsTick(
    selected: Boolean,
    hapticFeedback: HapticFeedback,
    onSelectedIndexChanged: (Int) -> Unit,
    index: Int,
) {
    // selected was captured when the segment was composed, so tapping the already selected tab
    // neither ticks nor calls the callback.
    if (!selected) {
        hapticFeedback.performTickHaptic()
        onSelectedIndexChanged(index)
    }
}
