/*
 * Provides the app's button composables. Primary and secondary buttons work out a set of colors
 * and hand them to FlexButtonBase. FlexButtonBase picks a shape and type style from
 * FlexButtonSize, animates the container color, and sends presses through one interaction source
 * shared by pressScale and clickable. It then draws ButtonContent, which crossfades a leading icon
 * and a spinner before laying out FlexButtonLabel. Text and icon buttons skip the base and call
 * pressableClickable directly, so they have no loading state.
 */
package com.velnerio.core.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens

/**
 * Used for both the crossfade slot and the icon inside it, so the spinner and the icon take the
 * same 20dp box and the label does not move when they swap.
 */
private val ButtonIconSize = 20.dp

/** 눌렀을 때 콘텐츠 뒤를 어둡게 하는 기본 인디케이션. */
private val DimBehindContent = FlexPressIndication(drawBehindContent = true)

/** 밝은 색 아이콘 위에서 쓰는 흰색 인디케이션. */
private val LightDimBehindContent = FlexPressIndication(
    color = Color.White,
    alpha = 0.16f,
    drawBehindContent = true,
)

/** 버튼 높이는 고정하고 글자만 줄인다. 라벨이 sp를 키워도 버튼이 커지지 않도록 한다. */
private val ButtonLabelMinFontSize = 13.sp

/**
 * Used both as the label's line height and in the height cap in FlexButtonLabel, so the two must
 * change together.
 */
private const val ButtonLabelLineHeightEm = 1.3f

@Composable
fun FlexPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary,
    size: FlexButtonSize = FlexButtonSize.Large,
) {
    // Disabled colors scale the given alpha rather than replace it. An opaque container goes to
    // alpha 0.35 and opaque content to 0.9, so a custom containerColor still fades in its own hue.
    FlexButtonBase(
        text = text,
        onClick = onClick,
        modifier = modifier,
        icon = icon,
        enabled = enabled,
        loading = loading,
        containerColor = containerColor,
        pressedContainerColor = pressedColorOf(containerColor),
        disabledContainerColor = containerColor.copy(alpha = containerColor.alpha * 0.35f),
        contentColor = contentColor,
        disabledContentColor = contentColor.copy(alpha = contentColor.alpha * 0.9f),
        size = size,
    )
}

@Composable
fun FlexSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    contentColor: Color = FlexColors.grey700,
    containerColor: Color = FlexColors.grey100,
    size: FlexButtonSize = FlexButtonSize.Large,
) {
    // When disabled, the container keeps its normal color and only the content changes, to
    // grey400.
    FlexButtonBase(
        text = text,
        onClick = onClick,
        modifier = modifier,
        icon = icon,
        enabled = enabled,
        loading = loading,
        containerColor = containerColor,
        pressedContainerColor = pressedColorOf(containerColor),
        disabledContainerColor = containerColor,
        contentColor = contentColor,
        disabledContentColor = FlexColors.grey400,
        size = size,
    )
}

@Composable
fun FlexTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    contentColor: Color = MaterialTheme.colorScheme.primary,
) {
    // Through LocalContentColor, this one value tints both the optional icon and the label.
    val resolvedContentColor = if (enabled) contentColor else FlexColors.grey400

    // pressableClickable comes before padding, so the 12dp by 8dp padding falls inside the
    // tappable area. heightIn keeps the row at least the touch-target height even when the label
    // is short.
    Row(
        modifier = modifier
            .heightIn(min = FlexDimens.minTouchTarget)
            .pressableClickable(
                onClick = onClick,
                indication = DimBehindContent,
                enabled = enabled,
                shape = FlexShapeTokens.buttonSmall,
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides resolvedContentColor) {
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
            }
            // weight(1f, fill = false) lets the label take only the width it needs but shrink when
            // the row is tight. The icon then stays visible while the label shrinks or ends in an
            // ellipsis.
            FlexButtonLabel(
                text = text,
                style = MaterialTheme.typography.titleSmall,
                minFontSize = 12.sp,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
    }
}

@Composable
fun FlexIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = FlexColors.grey700,
    iconSize: Dp = 24.dp,
) {
    // White has luminance 1 and takes the white indication. Greys whose luminance is 0.5 or below
    // keep the default dim indication.
    val isLightTint = tint.luminance() > 0.5f

    Box(
        modifier = modifier
            .size(FlexDimens.minTouchTarget)
            .pressableClickable(
                onClick = onClick,
                indication = if (isLightTint) LightDimBehindContent else DimBehindContent,
                enabled = enabled,
                shape = CircleShape,
                pressedScale = FlexMotion.PressedScaleIcon,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button shows grey300 whatever tint is passed. Clicks are turned off
        // separately, through the enabled flag given to pressableClickable.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = if (enabled) tint else FlexColors.grey300,
        )
    }
}

/**
 * The when compares Color values exactly, so only these three theme tokens get a fixed pressed
 * shade. Any other color moves 8% toward black, and its alpha moves 8% of the way to 1, so alpha
 * 0.5 becomes 0.54.
 */
private fun pressedColorOf(color: Color): Color = when (color) {
    FlexColors.blue500 -> FlexColors.blue600
    FlexColors.grey100 -> FlexColors.grey200
    FlexColors.blue50 -> Color(0xFFD7E9FF)
    else -> lerp(
        start = color,
        stop = Color.Black,
        fraction = 0.08f,
    )
}

@Composable
private fun FlexButtonBase(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: ImageVector?,
    enabled: Boolean,
    loading: Boolean,
    containerColor: Color,
    pressedContainerColor: Color,
    disabledContainerColor: Color,
    contentColor: Color,
    disabledContentColor: Color,
    size: FlexButtonSize,
) {
    // pressScale and clickable share this source, so the scale reacts to the same presses the
    // click sees. remember keeps the same source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // A loading button ignores taps even when enabled is true.
    val isClickable = enabled && !loading
    // The disabled colors apply only when the button is disabled and not loading. With enabled =
    // false and loading = true the normal containerColor stays, so the spinner shows on the full
    // color.
    val resolvedContainerColor = if (!enabled && !loading) disabledContainerColor else containerColor
    val animatedContainer by animateColorAsState(
        targetValue = resolvedContainerColor,
        animationSpec = tween(durationMillis = 150),
        label = "buttonBg",
    )
    // Keyed on the pressed color, so the indication is rebuilt only when that color changes, not
    // on every recomposition.
    val rippleIndication = remember(pressedContainerColor) {
        FlexPressIndication(color = pressedContainerColor, alpha = 1f, drawBehindContent = true)
    }
    // Medium uses the field shape token, not a button token.
    val shape = when (size) {
        FlexButtonSize.Large -> FlexShapeTokens.button
        FlexButtonSize.Medium -> FlexShapeTokens.field
        FlexButtonSize.Small -> FlexShapeTokens.buttonSmall
    }

    val textStyle = when (size) {
        FlexButtonSize.Large -> MaterialTheme.typography.titleMedium
        FlexButtonSize.Medium -> MaterialTheme.typography.titleSmall
        FlexButtonSize.Small -> MaterialTheme.typography.labelLarge
    }

    // pressScale is outermost, so it applies to the whole clipped box. clip comes before
    // background and clickable, so both the fill and the press indication stay inside the shape.
    // loadingSemantics follows clickable, and padding comes last so it lies inside the click area.
    val finalModifier = modifier
        .pressScale(interactionSource, enabled = isClickable)
        .heightIn(min = size.height)
        .clip(shape)
        .background(animatedContainer)
        .clickable(
            interactionSource = interactionSource,
            indication = rippleIndication,
            enabled = isClickable,
            onClickLabel = null,
            onClick = onClick,
            role = Role.Button,
        )
        .loadingSemantics(loading)
        .padding(
            PaddingValues(
                horizontal = size.horizontalPadding,
                vertical = 8.dp,
            ),
        )

    Row(
        modifier = finalModifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Follows the same rule as the container: disabled content color only when disabled and
        // not loading.
        CompositionLocalProvider(
            LocalContentColor provides if (!enabled && !loading) disabledContentColor else contentColor,
        ) {
            // ButtonContent is not a RowScope extension, so the Row's scope is passed in to reach
            // Modifier.weight for the label.
            ButtonContent(
                scope = this,
                text = text,
                icon = icon,
                loading = loading,
                textStyle = textStyle,
                // Large는 13.sp, 나머지 size는 12.sp까지 줄인다.
                minFontSize = if (size == FlexButtonSize.Large) ButtonLabelMinFontSize else 12.sp,
            )
        }
    }
}

@Composable
private fun ButtonContent(
    scope: RowScope,
    text: String,
    icon: ImageVector?,
    loading: Boolean,
    textStyle: TextStyle,
    minFontSize: TextUnit,
) {
    // A button without an icon gets a leading slot only while loading. When loading starts, its
    // label shifts by 28dp: the 20dp slot plus the 8dp spacer.
    if (loading || icon != null) {
        // Crossfade is keyed on loading alone. With no icon, the non-loading state is an empty
        // 20dp box during the fade-out.
        Crossfade(
            targetState = loading,
            animationSpec = tween(durationMillis = 220),
            modifier = Modifier.size(ButtonIconSize),
            label = "buttonLeading",
        ) { isLoading ->
            Box(
                modifier = Modifier.size(ButtonIconSize),
                contentAlignment = Alignment.Center,
            ) {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = LocalContentColor.current,
                        strokeWidth = 2.dp,
                        trackColor = Color.Transparent,
                        strokeCap = StrokeCap.Round,
                    )
                } else if (icon != null) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(ButtonIconSize),
                    )
                }
            }
        }
        Spacer(Modifier.width(8.dp))
    }
    // Same weight rule as in FlexTextButton: the label fills up to the room left after the leading
    // slot and then shrinks.
    FlexButtonLabel(
        text = text,
        style = textStyle,
        minFontSize = minFontSize,
        modifier = with(scope) { Modifier.weight(1f, fill = false) },
    )
}

/**
 * 버튼 라벨 공통 처리를 한 곳으로 모은 헬퍼다.
 *
 * 라벨이 남는 버튼 폭보다 길면 [minFontSize]까지 글자를 줄이고,
 * 최대 두 줄까지 보여준 뒤 넘치는 부분은 말줄임표로 자른다.
 * 높이는 [minFontSize] 기준 두 줄 분량으로 제한한다.
 */
@Composable
fun FlexButtonLabel(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    minFontSize: TextUnit = ButtonLabelMinFontSize,
) {
    // Needed to turn the sp-based height cap into dp, which depends on the current font scale.
    val density = LocalDensity.current
    val textStyle = style
    val baseFontSize = textStyle.fontSize
    // 스타일 글자 크기가 sp이고 최소 글자 크기보다 클 때만 자동 축소를 켠다.
    val autoSize = remember(baseFontSize, minFontSize) {
        // Values are compared only when the base size is in sp. For example, titleMedium at 16sp
        // with a 13sp floor gets auto-sizing. An em or unspecified size, or one already at or
        // below the floor, yields null, and the Text keeps the style's size.
        if (baseFontSize.isSp && baseFontSize.value > minFontSize.value) {
            PresetTextAutoSize.descending(baseFontSize, minFontSize)
        } else {
            null
        }
    }
    // At font scale 1 with a 13sp floor: 13 × 1.3 × 2 = 33.8, plus 2dp, gives about 35.8dp.
    // Because the cap is based on the floor and not the base size, two lines at the base size do
    // not fit, and longer labels must shrink or be cut off.
    val layoutHeightLimit = with(density) {
        // 최소 글자 크기 기준 두 줄 + 2dp 여유로 높이를 제한한다.
        (minFontSize.toPx() * ButtonLabelLineHeightEm * 2f + 2.dp.toPx()).toDp()
    }
    // The line height is replaced with 1.3em so real line spacing matches the factor used in
    // layoutHeightLimit. Otherwise the style's own line height could push the second line past the
    // cap.
    Text(
        text = text,
        modifier = modifier.heightIn(max = layoutHeightLimit),
        style = textStyle.copy(
            lineHeight = ButtonLabelLineHeightEm.em,
        ),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center,
        autoSize = autoSize,
    )
}

/** Text 짤림 검사를 한 곳으로 모은 헬퍼다. */
internal fun TextLayoutResult.overflows(): Boolean =
    didOverflowWidth ||
        didOverflowHeight ||
        (lineCount > 0 && isLineEllipsized(lineCount - 1))

/** 로딩 중에는 상태 설명을 접근성 서비스에 알린다. */
private fun Modifier.loadingSemantics(loading: Boolean): Modifier =
    if (loading) {
        semantics { stateDescription = "처리 중이에요" }
    } else {
        // When not loading, the receiver is returned unchanged, so the state description
        // disappears as soon as loading ends.
        this
    }
