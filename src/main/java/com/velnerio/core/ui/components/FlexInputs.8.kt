package com.velnerio.core.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.rememberReducedMotion

@Composable
fun SegmentedTabs(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trackColor: Color = FlexColors.Grey100
) {
    val reducedMotion = rememberReducedMotion()
    val haptic = LocalHapticFeedback.current
    // Floored at 1 so the division below and the clamp range 0..count-1 stay valid when options is
    // empty; the thumb then spans the whole track with no segments.
    val count = options.size.coerceAtLeast(1)
    // Out-of-range selections are clamped, e.g. 5 with three options selects 2 and -1 selects 0.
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
        // maxWidth is measured inside the 4.dp padding, e.g. a 300.dp track gives 292 / 4 = 73.dp
        // per segment with four options.
        val segmentWidth = maxWidth / count
        // Index 2 targets 146.dp in that example. The value is read inside the offset lambda, so
        // each animation frame only re-places the thumb.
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
                .shadow(2.dp, thumbShape, clip = false, ambientColor = FlexColors.Shadow, spotColor = FlexColors.Shadow)
                .background(FlexColors.White, thumbShape)
        )

        // Declared after the thumb so the labels draw on top of it.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .selectableGroup(),
            verticalAlignment = Alignment.Top
        ) {
            options.forEachIndexed { optionIndex, label ->
                val selected = optionIndex == index
                // One source per option, shared by pressScale and selectable so the scale follows
                // that segment's presses.
                val interactionSource = remember { MutableInteractionSource() }
                val labelColor by animateColorAsState(
                    targetValue = when {
                        // Disabled wins over selected, so a disabled selected tab is not
                        // highlighted.
                        !enabled -> FlexColors.Grey400
                        selected -> FlexColors.Grey900
                        else -> FlexColors.Grey500
                    },
                    animationSpec = tween(150),
                    label = "segmentLabel"
                )
                // Equal weights keep each segment as wide as segmentWidth, so the thumb lines up;
                // clipping to thumbShape keeps the press indication inside the thumb's corners.
                val segmentModifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .pressScale(interactionSource, enabled = enabled)
                    .clip(thumbShape)
                    .selectable(
                        selected = selected,
                        onClick = { tabSelected(selected, haptic, onSelect, optionIndex) },
                        enabled = enabled,
                        role = Role.Tab,
                        interactionSource = interactionSource,
                        indication = FlexPressIndication.Default
                    )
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
