/*
 * Renders a labelled table of key-value rows, where each row shows a fixed-width label, a value
 * and an optional status line under the value. KeyValueTable stacks rows through DividedColumn.
 * Both KeyValueRow overloads delegate to KeyValueRowLayout, which handles click, semantics, the
 * change flash and the animated status line. rememberChangeFlash supplies an Animatable that the
 * row reads in drawBehind to paint a fading tint whenever changeKey changes on a clickable row.
 * FieldStatusLine draws the dot and message, and turns into a tappable confirm pill only for
 * Uncertain statuses that come with a handler.
 */
package com.velnerio.core.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.rememberReducedMotion

/**
 * Shared by the clickable ripple shape and the background of the confirm pill, so the press
 * feedback matches the pill outline.
 */
private val StatusPillShape = RoundedCornerShape(8.dp)

/**
 * 라벨-값 행들을 담는 테이블. [showDividers] 가 true 면 행 사이에
 * [dividerInset] 만큼 인셋된 구분선을 둔다.
 */
@Composable
fun KeyValueTable(
    modifier: Modifier = Modifier,
    showDividers: Boolean = true,
    dividerInset: Dp = 20.dp,
    content: @Composable () -> Unit,
) {
    // The same inset is passed for both start and end, so a divider is shortened equally on both
    // sides.
    DividedColumn(
        modifier = modifier,
        showDividers = showDividers,
        startInset = dividerInset,
        endInset = dividerInset,
        content = content,
    )
}

/**
 * [KeyValueTable] 텍스트 값 행. 빈 [value] 은 [placeholder] 를 흐린 색으로 렌더한다.
 */
@Composable
fun KeyValueRow(
    label: String,
    value: String?,
    modifier: Modifier = Modifier,
    placeholder: String = "입력해 주세요",
    status: FieldStatus = FieldStatus.Normal,
    multiline: Boolean = false,
    onClick: (() -> Unit)? = null,
    labelWidth: Dp = FlexDimens.tableLabelWidth,
    valueStyle: TextStyle = MaterialTheme.typography.titleMedium,
    editIcon: ImageVector? = FlexIcons.pencil,
    contentPadding: PaddingValues = PaddingValues(
        horizontal = 20.dp,
        vertical = 16.dp,
    ),
    onStatusClick: (() -> Unit)? = null,
) {
    // Blank strings count as empty too, so a value of "  " shows the placeholder rather than
    // invisible whitespace.
    val isEmpty = value.isNullOrBlank()
    // changeKey receives the raw value, not the displayed text, so any edit to the value can
    // trigger the flash, even a change between two blank strings.
    KeyValueRowLayout(
        label = label,
        modifier = modifier,
        status = status,
        onClick = onClick,
        labelWidth = labelWidth,
        editIcon = editIcon,
        contentPadding = contentPadding,
        changeKey = value,
        onStatusClick = onStatusClick,
    ) {
        // orEmpty only satisfies the nullable type here, because a null value has already been
        // routed to the placeholder branch.
        val display = if (isEmpty) placeholder else value.orEmpty()
        Text(
            text = display,
            color = if (isEmpty) FlexColors.grey400 else FlexColors.grey900,
            maxLines = if (multiline) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
            style = if (isEmpty) {
                // The placeholder drops to normal weight so it reads as a hint, even when
                // valueStyle is bold.
                valueStyle.copy(fontWeight = FontWeight.Normal)
            } else {
                valueStyle
            },
        )
    }
}

/**
 * 값을 [valueContent] 슬롯으로 받는 행. [onClick] 이 있을 때 [changeKey] 가 바뀌면
 * 행이 잠깐 플래시된다.
 */
@Composable
fun KeyValueRow(
    label: String,
    modifier: Modifier = Modifier,
    status: FieldStatus = FieldStatus.Normal,
    onClick: (() -> Unit)? = null,
    labelWidth: Dp = FlexDimens.tableLabelWidth,
    editIcon: ImageVector? = FlexIcons.pencil,
    contentPadding: PaddingValues = PaddingValues(
        horizontal = 20.dp,
        vertical = 16.dp,
    ),
    changeKey: Any? = null,
    onStatusClick: (() -> Unit)? = null,
    valueContent: @Composable RowScope.() -> Unit,
) {
    KeyValueRowLayout(
        label = label,
        modifier = modifier,
        status = status,
        onClick = onClick,
        labelWidth = labelWidth,
        editIcon = editIcon,
        contentPadding = contentPadding,
        changeKey = changeKey,
        onStatusClick = onStatusClick,
    ) {
        // Wraps the slot in a vertically centred Row so the caller's RowScope content lines up as
        // a single value line above the status line.
        Row(verticalAlignment = Alignment.CenterVertically, content = valueContent)
    }
}

/**
 * label 과 값을 위쪽([Alignment.Top])으로 정렬한다. 상태 라인은 값 아래에서
 * 애니메이션으로 등장/퇴장한다.
 */
@Composable
private fun KeyValueRowLayout(
    label: String,
    modifier: Modifier,
    status: FieldStatus,
    onClick: (() -> Unit)?,
    labelWidth: Dp,
    editIcon: ImageVector?,
    contentPadding: PaddingValues,
    changeKey: Any?,
    onStatusClick: (() -> Unit)?,
    value: @Composable () -> Unit,
) {
    // The flash is enabled only for clickable rows. Read-only rows never tint, even when changeKey
    // changes.
    val flash = rememberChangeFlash(key = changeKey, enabled = onClick != null)
    val interactionModifier = if (onClick != null) {
        modifier
            .fillMaxWidth()
            .flexClickable(
                onClick = onClick,
                pressedScale = FlexMotion.PressedScaleRow,
                onClickLabel = "$label 수정",
                overlayShape = FlexShapeTokens.rowPress,
            )
    } else {
        // Without a click handler, descendants are still merged, so accessibility services read
        // the label and value as one node.
        modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
    }

    // 얇은 파란 tint 를 짧게 칠한 뒤 사라진다.
    val flashModifier = interactionModifier.drawBehind {
        // The alpha is read inside the draw lambda, so each animation frame only redraws the tint
        // instead of recomposing the row.
        val alpha = flash.value
        if (alpha > 0f) drawRect(FlexColors.blue50.copy(alpha = alpha))
    }.semantics(mergeDescendants = false) {
        // Uncertain and Error messages become the row's state description, so the status is
        // announced with the row even before the status line finishes animating in.
        when (status) {
            is FieldStatus.Uncertain -> stateDescription = status.message
            is FieldStatus.Error -> stateDescription = status.message
            FieldStatus.Normal -> Unit
        }
    }

    // Top alignment keeps the label on the first line of a value that wraps or that grows with a
    // status line, and the row is never shorter than 56dp.
    Row(
        modifier = flashModifier
            .heightIn(min = 56.dp)
            .padding(contentPadding),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = FlexColors.grey600,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .width(labelWidth)
                .padding(top = 1.dp, end = 12.dp),
        )
        // weight(1f) gives the value column all the width left after the label and the optional
        // edit icon. animateContentSize smooths the height change as the status line enters or
        // leaves.
        Column(
            modifier = Modifier
                .weight(1f)
                .animateContentSize(animationSpec = tween(220)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            value()
            // The exit fade of 150ms ends before the 220ms shrink, so the text disappears before
            // the space closes.
            AnimatedVisibility(
                visible = status != FieldStatus.Normal,
                enter = fadeIn(animationSpec = tween(220)) +
                    expandVertically(animationSpec = tween(220)),
                exit = fadeOut(animationSpec = tween(150)) +
                    shrinkVertically(animationSpec = tween(220)),
                label = "fieldStatus",
            ) {
                // During the exit animation, status has already become Normal, so this line draws
                // its transparent Normal form while it collapses.
                FieldStatusLine(
                    status = status,
                    modifier = Modifier.padding(top = 6.dp),
                    onConfirm = onStatusClick,
                )
            }
        }
        // The edit icon is decorative. It appears only on clickable rows and can be hidden by
        // passing a null editIcon.
        if (onClick != null && editIcon != null) {
            Spacer(Modifier.width(8.dp))
            Icon(
                imageVector = editIcon,
                contentDescription = null,
                tint = FlexColors.grey400,
                modifier = Modifier
                    .padding(top = 3.dp)
                    .size(18.dp),
            )
        }
    }
}

/**
 * Uncertain/Error 피드백 라인: 컬러 dot + 메시지. [FieldStatus.Normal] 은 투명한 dot 과
 * 빈 메시지를 그린다. Uncertain 이고 [onConfirm] 이 있으면 탭 가능한 확인 필로 감싼다.
 */
@Composable
fun FieldStatusLine(
    status: FieldStatus,
    modifier: Modifier = Modifier,
    onConfirm: (() -> Unit)? = null,
) {
    // The first two colours are the dot and the text. Normal maps both to transparent with an
    // empty message, which keeps the layout stable while the line animates out.
    val (dot, text, message) = when (status) {
        is FieldStatus.Uncertain ->
            Triple(FlexColors.orange500, FlexColors.orange600, status.message)
        is FieldStatus.Error -> Triple(FlexColors.red500, FlexColors.red600, status.message)
        FieldStatus.Normal -> Triple(Color.Transparent, Color.Transparent, "")
    }
    // The pill requires both a handler and an Uncertain status. For example, an Error status with
    // onConfirm set still renders as a plain line with no click.
    val confirm = onConfirm.takeIf { it != null && status is FieldStatus.Uncertain }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .then(
                if (confirm != null) {
                    // flexClickable comes before background and padding, so the click area covers
                    // the whole padded orange pill.
                    Modifier
                        .flexClickable(
                            onClick = confirm,
                            onClickLabel = "확인했어요",
                            shape = StatusPillShape,
                        )
                        .background(color = FlexColors.orange50, shape = StatusPillShape)
                        .padding(start = 8.dp, end = 6.dp, top = 4.dp, bottom = 4.dp)
                } else {
                    Modifier
                },
            ),
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(color = dot, shape = CircleShape),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = message,
            style = MaterialTheme.typography.labelLarge,
            color = text,
        )
        // The check icon is shown only for the tappable pill, as a cue that tapping it confirms
        // the value.
        if (confirm != null) {
            Spacer(Modifier.width(4.dp))
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = null,
                tint = FlexColors.orange600,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

/**
 * [key] 가 마지막으로 본 값과 달라질 때마다 1 에서 0 으로 페이드되는 플래시 값.
 * [enabled] 가 false 이거나 reduced motion 이면 억제된다.
 */
@Composable
private fun rememberChangeFlash(key: Any?, enabled: Boolean): Animatable<Float, AnimationVector1D> {
    // The Animatable is remembered, so its value survives recomposition and drawBehind can keep
    // reading one instance.
    val anim = remember { Animatable(0f) }
    val reduce = rememberReducedMotion()
    // The array is seeded with the first key, so the initial composition never flashes. It is
    // updated only when a flash actually runs, so changes made while disabled or under reduced
    // motion are not recorded.
    val lastKey = remember { arrayOf(key) }
    // The effect restarts only when key changes. Toggling enabled alone does not relaunch it, and
    // a new key cancels any running fade.
    LaunchedEffect(key) {
        if (enabled && !reduce && key != lastKey[0]) {
            lastKey[0] = key
            // The alpha snaps to full tint, holds for 150ms and then fades to zero over 700ms, so
            // one change flashes for about 850ms in total.
            anim.snapTo(1f)
            anim.animateTo(0f, tween(durationMillis = 700, delayMillis = 150))
        }
    }
    return anim
}
