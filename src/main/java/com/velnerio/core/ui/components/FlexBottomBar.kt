package com.velnerio.core.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.rememberReducedMotion

/**
 * Picks the navigation layout (bottom bar or rail) for the current window size.
 */
@Composable
fun rememberFlexNavigationLayout(): FlexNavigationLayout {
    val (width, height) = currentWindowSizeDp()
    return FlexNavigationLayout.forWindow(width, height)
}

/**
 * **The bottom navigation bar.**
 *
 * A white full-width bar with rounded top corners whose **top edge** carries the [FlexV3.barHairline]
 * hairline. Icon above label; the selected tab's icon switches to its filled glyph and both take the
 * selected content color. Tabs share an *equal* weight.
 *
 * Tapping the current tab again calls [onReselect]; it defaults to `null`, so such a tap does nothing.
 *
 * Positioning is left to the caller: this composable claims no `offset` and no `Alignment`, and only
 * pads the [windowInsets] inside.
 *
 * @param tabs      The tabs to render, in order.
 * @param selectedKey The [FlexTab.key] of the selected tab.
 * @param onSelect  Called with the tapped tab when it is not the selected one.
 * @param onReselect Called when the selected tab is tapped again. Default `null` = no-op.
 * @param windowInsets Insets padded inside the bar. Do not pre-apply them at the call-site.
 */
@Composable
fun FlexBottomBar(
    tabs: List<FlexTab>,
    selectedKey: String?,
    onSelect: (FlexTab) -> Unit,
    modifier: Modifier = Modifier,
    onReselect: ((FlexTab) -> Unit)? = null,
    windowInsets: WindowInsets = FlexWindowInsets.bottom,
) {
    // Only the top corners are rounded; the bottom edge is square.
    val barRadius = FlexV3.bottomBarRadius
    val shape = RoundedCornerShape(
        topStart = barRadius,
        topEnd = barRadius,
        bottomStart = 0.dp,
        bottomEnd = 0.dp,
    )
    // `clip` comes before `background`, so the white fill takes the rounded top corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(FlexColors.white)
            .topEdgeHairline(radius = barRadius, color = FlexV3.barHairline),
        contentAlignment = Alignment.TopStart,
    ) {
        // The insets are padded before `height`, so the bar grows by the inset amount and the tab
        // row keeps its full `bottomBarHeight`.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(windowInsets)
                .height(FlexV3.bottomBarHeight)
                .padding(horizontal = FlexV3.bottomBarPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection is matched by key, so tabs with duplicate keys would all show as selected.
            tabs.forEach { tab ->
                val selected = tab.key == selectedKey
                FlexTabItem(
                    tab = tab,
                    selected = selected,
                    onClick = { dispatchTabTap(tab, selectedKey, onSelect, onReselect) },
                    // Equal weight, so every tab gets the same width.
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    pressShape = BarPressShape,
                )
            }
        }
    }
}

/**
 * **The vertical navigation rail.**
 *
 * The same [FlexTab] model and the same tap handling as [FlexBottomBar], laid out as a column, with a
 * hairline along its end edge. Each selected destination gets a rounded indicator behind its content.
 *
 * @param tabs       The tabs to render, in order.
 * @param selectedKey The [FlexTab.key] of the selected tab.
 * @param onSelect   Called with the tapped tab when it is not the selected one.
 * @param onReselect Called when the selected tab is tapped again; default `null` = no-op.
 * @param header     Optional content above the destinations, followed by a 12.dp gap.
 * @param windowInsets Insets padded inside the rail; by default the vertical and start sides of the system
 *                   bars. Do not pre-apply them at the call-site.
 */
@Composable
fun FlexNavigationRail(
    tabs: List<FlexTab>,
    selectedKey: String?,
    onSelect: (FlexTab) -> Unit,
    modifier: Modifier = Modifier,
    onReselect: ((FlexTab) -> Unit)? = null,
    header: @Composable (() -> Unit)? = null,
    windowInsets: WindowInsets = FlexWindowInsets.systemBars.only(WindowInsetsSides.Vertical + WindowInsetsSides.Start),
) {
    Row(modifier = modifier.fillMaxHeight(), verticalAlignment = Alignment.Top) {
        // The insets are applied before `width`, so the rail is `railWidth` plus the start inset
        // wide. Each tab slab is exactly `railWidth` and so fills the inner width.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .background(FlexColors.white)
                .windowInsetsPadding(windowInsets)
                .width(FlexV3.railWidth)
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Column's 4dp spacing also applies around the Spacer, so the header and the first
            // tab end up 4 + 12 + 4 = 20dp apart.
            header?.let {
                it()
                Spacer(Modifier.height(12.dp))
            }
            tabs.forEach { tab ->
                val selected = tab.key == selectedKey
                FlexTabItem(
                    tab = tab,
                    selected = selected,
                    onClick = { dispatchTabTap(tab, selectedKey, onSelect, onReselect) },
                    // A fixed slab the full rail width; the whole slab is the hit area.
                    modifier = Modifier
                        .width(FlexV3.railWidth)
                        .height(72.dp),
                    // The slab is the hit area, so the press ink is shaped for the slab too.
                    pressShape = RailPressShape,
                    showIndicator = true,
                )
            }
        }
        // Divider between the rail and the content beside it.
        VerticalHairline(color = FlexV3.barHairline)
    }
}

@Composable
private fun FlexTabItem(
    tab: FlexTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    pressShape: Shape,
    showIndicator: Boolean = false,
) {
    val reducedMotion = rememberReducedMotion()
    // Selection changes the content color.
    val contentColor = if (selected) FlexV3.tabContentSelected else FlexV3.tabContent
    Box(
        modifier = modifier
            // Press scales to 0.94; the press highlight takes `pressShape`.
            .flexClickable(
                onClick = onClick,
                pressedScale = 0.94f,
                role = Role.Tab,
                overlayShape = pressShape,
            )
            .semantics(mergeDescendants = true) {
                // Selection is exposed to accessibility, not shown by color alone.
                this.selected = selected
                // With no description, the merged node keeps the label text as what is announced.
                tab.contentDescription?.let { this.contentDescription = it }
            },
        contentAlignment = Alignment.Center,
    ) {
        // With `showIndicator`, the selected tab gets a rounded wash behind its icon and label.
        if (showIndicator && selected) {
            // This is drawn before the Column, so the indicator sits behind the icon and label.
            Box(
                modifier = Modifier
                    .size(width = 64.dp, height = 60.dp)
                    .background(FlexColors.grey100, RoundedCornerShape(16.dp)),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The outline icon crossfades to the filled one over 150ms, or snaps when reduced motion
            // is on.
            //
            // The badge sits on this Box, aligned to the icon, so the label row does not move when a
            // badge appears.
            Box(contentAlignment = Alignment.TopEnd) {
                // `snap` makes the swap instant while keeping the same Crossfade structure.
                val flipSpec: FiniteAnimationSpec<Float> =
                    if (reducedMotion) snap() else tween(durationMillis = 150)
                // The tint comes from `contentColor` outside the Crossfade, so the color changes
                // at once and only the glyph fades.
                Crossfade(
                    targetState = selected,
                    animationSpec = flipSpec,
                    label = "tabIcon",
                ) { isSelected ->
                    Icon(
                        imageVector = if (isSelected) tab.selectedIcon else tab.icon,
                        // Decorative: the label already names the tab.
                        contentDescription = null,
                        modifier = Modifier.size(FlexV3.bottomBarIcon),
                        tint = contentColor,
                    )
                }
                // A count takes priority over the dot. The dot only shows when the count is zero
                // or negative.
                if (tab.badgeCount > 0) {
                    // Counts above 99 show as "99+".
                    val text = if (tab.badgeCount > 99) "99+" else tab.badgeCount.toString()
                    val numberStyle = FlexV3.tabLabel.copy(
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 12.sp,
                    )
                    // An `offset` does not change the measured size, so the badge shifts visually
                    // without widening the icon Box. The minimum of 16dp makes a single digit a
                    // circle, while longer text stretches the CircleShape into a pill.
                    Box(
                        modifier = Modifier
                            .offset(x = 9.dp, y = (-4).dp)
                            .heightIn(min = 16.dp)
                            .widthIn(min = 16.dp)
                            .background(FlexColors.red500, CircleShape)
                            .padding(horizontal = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = text,
                            color = FlexColors.white,
                            maxLines = 1,
                            style = numberStyle,
                        )
                    }
                } else if (tab.showDot) {
                    // A 6dp dot when there is no count to show.
                    Box(
                        modifier = Modifier
                            .offset(x = 3.dp, y = (-1).dp)
                            .size(6.dp)
                            .background(FlexColors.red500, CircleShape),
                    )
                }
            }
            // This is the fixed gap between the icon Box and the label. Badges sit inside the icon
            // Box, so this gap never changes.
            Spacer(Modifier.height(3.dp))
            // Labels are clipped rather than ellipsized. With equal-weight tabs, a long label is
            // cut at the tab's edge.
            Text(
                text = tab.label,
                color = contentColor,
                // Only weight and color change with selection.
                style = FlexV3.tabLabel.copy(
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                ),
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
    }
}

/** Selects a different tab, or hands a tap on the selected tab to [onReselect] when there is one. */
private fun dispatchTabTap(
    tab: FlexTab,
    selectedKey: String?,
    onSelect: (FlexTab) -> Unit,
    onReselect: ((FlexTab) -> Unit)?,
) {
    when (FlexTabTap.of(tab, selectedKey)) {
        FlexTabTap.Select -> onSelect(tab)
        // A tap on the selected tab never falls back to `onSelect`. With a null `onReselect`, that
        // tap does nothing.
        FlexTabTap.Reselect -> onReselect?.invoke(tab)
    }
}

/**
 * Draws a hairline along the **top outer edge** of a surface with rounded top corners: up the left
 * corner arc, across the top and down the right corner arc, after the content. The stroke is at least
 * 1px wide and the radius is capped at half the width.
 */
private fun Modifier.topEdgeHairline(radius: Dp, color: Color): Modifier =
    this.drawWithContent {
        // The content is drawn first so the hairline sits on top of the white fill.
        drawContent()
        // The radius is capped at half the width so the two corner arcs, each 2r wide, never
        // overlap. At density 1, a 40dp radius on a 60px-wide bar gives r = 30 and a diameter of
        // 60.
        val r = radius.toPx().coerceAtMost(size.width / 2f)
        // The stroke never goes below one pixel, so the line still shows on low-density screens.
        // At density 0.75, 1dp is 0.75px, which is raised to 1px.
        val stroke = 1.dp.toPx().coerceAtLeast(1f)
        // The path is inset by half the stroke on every side. A stroke is centred on its path, and
        // the box is clipped to its shape, so without the inset the outer half of the line would
        // be cut off.
        val half = stroke / 2f
        val diameter = 2f * r
        // Only the top edge: left corner → straight → right corner, no sides or bottom.
        val path = Path().apply {
            moveTo(half, r)
            // The arc runs from 180° to 270°, from the left side up to the top. With `false`, it
            // is joined by a line to the current point instead of starting a new contour.
            arcTo(Rect(half, half, half + diameter, half + diameter), 180f, 90f, false)
            // The straight run stops where the right arc begins, r + half in from the right edge.
            lineTo(size.width - r - half, half)
            // The arc runs from 270° to 360°, from the top down to the right side. The path then
            // ends; it is never closed.
            arcTo(
                Rect(size.width - diameter - half, half, size.width - half, half + diameter),
                270f, 90f, false,
            )
        }
        // The path is only stroked. Filling it would shade the corner regions.
        drawPath(path, color, style = Stroke(width = stroke))
    }

/**
 * The press highlight is inset 4dp horizontally and 6dp vertically, so neighbouring tabs'
 * highlights do not touch.
 */
private val BarPressShape: Shape = InsetRoundedShape(horizontal = 4.dp, vertical = 6.dp, radius = 14.dp)

/**
 * The inset is wider than on the bar because each rail slab spans the full rail width.
 */
private val RailPressShape: Shape = InsetRoundedShape(horizontal = 12.dp, vertical = 6.dp, radius = 16.dp)

// ── Previews ──────────

@FlexPreviews
@Composable
private fun FlexBottomBarPreview() {
    FlexTheme {
        // `remember` keeps the selection across recompositions, so taps in the preview move the
        // selection.
        var selectedKey by remember { mutableStateOf(FlexAppTabs.standard.first().key) }
        FlexBottomBar(
            tabs = FlexAppTabs.standard,
            selectedKey = selectedKey,
            onSelect = { selectedKey = it.key },
        )
    }
}

@Composable
private fun FlexNavigationRailPreview() {
    FlexTheme {
        var selectedKey by remember { mutableStateOf(FlexAppTabs.standard.first().key) }
        FlexNavigationRail(
            tabs = FlexAppTabs.standard,
            selectedKey = selectedKey,
            onSelect = { selectedKey = it.key },
        )
    }
}
