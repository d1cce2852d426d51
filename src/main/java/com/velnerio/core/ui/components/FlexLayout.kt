/*
 * Builds the bottom action bar for screens and a padding modifier for the content above it.
 * FlexBottomActionBar fills the full width with the container color, pads for the bottom insets
 * (and for the keyboard when imeAware is set), draws an optional fade above its top edge and an
 * optional divider, and lays the actions out in a centered, width-capped row. BottomActionLayout
 * fills that bar with a primary button and an optional secondary button. imeAwareContentPadding
 * applies scaffold padding to the content so it stays clear of the keyboard without padding the
 * same space twice.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens

/**
 * The order matters. consumeWindowInsets marks the inner padding as already applied, so imePadding
 * adds only the part of the keyboard height beyond it. For example, a 300dp keyboard under 80dp of
 * bottom padding adds about 220dp, not 300dp.
 */
fun Modifier.imeAwareContentPadding(innerPadding: PaddingValues): Modifier =
    this
        .padding(innerPadding)
        .consumeWindowInsets(innerPadding)
        .imePadding()

@Composable
fun FlexBottomActionBar(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    showDivider: Boolean = false,
    imeAware: Boolean = false,
    fadeHeight: Dp = 24.dp,
    content: @Composable RowScope.() -> Unit,
) {
    // union keeps the larger value on each side, so an open keyboard's height replaces the bottom
    // inset instead of being added to it.
    val bottomInsets =
        if (imeAware) {
            FlexWindowInsets.bottom.union(WindowInsets.ime)
        } else {
            FlexWindowInsets.bottom
        }
    val horizontalPadding = screenHorizontalPadding()
    val dividerColor = FlexColors.grey200
    // Keep action bars in grey900 content color regardless of any local
    // content color override set by the enclosing screen.
    CompositionLocalProvider(LocalContentColor provides FlexColors.grey900) {
        // The background comes before windowInsetsPadding, so the container color also fills the
        // inset area under the row. It also comes before drawBehind, so the divider is drawn over it.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .background(containerColor)
                .drawBehind {
                    // Fade scrolling content out above the bar instead of cutting it
                    // off under a hard edge.
                    if (fadeHeight.toPx() > 0f) {
                        // The gradient sits above the bar, in negative y outside its bounds.
                        // drawBehind does not clip, so it covers content scrolling behind. With
                        // the default of 24dp, it runs from transparent at -24dp to the solid
                        // container color at the bar's top edge. A zero or negative fadeHeight
                        // skips it.
                        drawRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(containerColor.copy(alpha = 0f), containerColor),
                                startY = -fadeHeight.toPx(),
                                endY = 0f,
                            ),
                            topLeft = Offset(0f, -fadeHeight.toPx()),
                            size = Size(size.width, fadeHeight.toPx()),
                        )
                    }
                    if (showDivider) {
                        // The divider is drawn at y = 0, one hairline thick, along the bar's top
                        // edge.
                        drawRect(
                            color = dividerColor,
                            size = Size(size.width, FlexDimens.hairline.toPx()),
                        )
                    }
                }
                .windowInsetsPadding(bottomInsets),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The Box's windowInsetsPadding already puts the row above the insets. This 8dp top
            // and 12dp bottom padding is added on top of that, and spacedBy puts 8dp between the
            // actions.
            Row(
                modifier = Modifier
                    .contentMaxWidth()
                    .padding(start = horizontalPadding, top = 8.dp, end = horizontalPadding, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}

/**
 * The bottom action bar with a primary button and, when [secondaryLabel] and [onSecondaryClick]
 * are given, a secondary button before it. Both buttons share the width.
 */
@Composable
fun BottomActionLayout(
    primaryLabel: String,
    onPrimaryClick: () -> Unit,
    modifier: Modifier = Modifier,
    primaryEnabled: Boolean = true,
    secondaryLabel: String? = null,
    onSecondaryClick: (() -> Unit)? = null,
    secondaryEnabled: Boolean = true,
) {
    // Uses the bar defaults: the 24dp fade, no divider and no keyboard padding.
    FlexBottomActionBar(modifier = modifier) {
        // Both the label and the click handler are required. If only one is given, only the
        // primary button is shown.
        if (secondaryLabel != null && onSecondaryClick != null) {
            FlexSecondaryButton(
                text = secondaryLabel,
                onClick = onSecondaryClick,
                modifier = Modifier.weight(1f),
                enabled = secondaryEnabled,
            )
        }
        // Both buttons have weight 1f, so they split the row equally. When the primary button is
        // alone, it takes the whole row.
        FlexPrimaryButton(
            text = primaryLabel,
            onClick = onPrimaryClick,
            modifier = Modifier.weight(1f),
            enabled = primaryEnabled,
        )
    }
}
