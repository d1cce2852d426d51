/*
 * Draws a top app bar with an optional back button, a title block and trailing actions, plus a
 * large in-content heading and helpers that turn scroll position into collapse flags. FlexTopBar
 * places its three slots with a custom measure policy: nav and actions are measured first at their
 * natural sizes, and the title gets whatever width remains, with a centered title limited by the
 * wider side so it stays centred on the bar. The divider and the title fade with 220 ms tweens
 * driven by showDivider and titleVisible. The rememberCollapsingTitleState overloads derive a
 * collapsed flag and a scrolled flag from a lazy list, a lazy grid or a plain ScrollState and wrap
 * them in CollapsingTitleState.
 */
package com.velnerio.core.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import kotlin.math.roundToInt

/**
 * Layout IDs tie each child slot to its lookup in the measure policy; all three slots are always
 * emitted, and first() would throw if one were missing.
 */
private const val NavId = "nav"
private const val TitleId = "title"
private const val ActionsId = "actions"

/**
 * centerTitle defaults to true only when onBack is given, which also switches the title from
 * titleLarge to titleMedium.
 */
@Composable
fun FlexTopBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    containerColor: Color = MaterialTheme.colorScheme.background,
    showDivider: Boolean = false,
    windowInsets: WindowInsets = FlexWindowInsets.top,
    backContentDescription: String = "뒤로 가기",
    titleVisible: Boolean = true,
    centerTitle: Boolean = onBack != null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Animating between 0 and 1 makes toggling showDivider fade the bottom line in and out instead
    // of snapping it.
    val dividerAlpha by animateFloatAsState(
        targetValue = if (showDivider) 1f else 0f,
        animationSpec = tween(durationMillis = 220),
        label = "topBarDivider",
    )
    // titleAlpha drives both the fade and a small upward slide in the title's graphics layer.
    val titleAlpha by animateFloatAsState(
        targetValue = if (titleVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 220),
        label = "topBarTitle",
    )
    val density = LocalDensity.current
    // These pixel gaps are computed outside the measure policy and used as its remember keys, so a
    // density change rebuilds the policy.
    val titleGapPx = with(density) { 4.dp.roundToPx() }
    val leadingInsetPx = with(density) { 16.dp.roundToPx() }
    val dividerColor = FlexColors.grey200

    // Children default to grey900 content color; the actions row overrides this with grey700
    // further down.
    CompositionLocalProvider(
        LocalContentColor provides FlexColors.grey900,
    ) {
        // Modifier order matters: background and divider cover the window inset area, the minimum
        // height applies after insets are removed, and the 4dp horizontal padding shrinks the
        // width passed to the measure policy.
        Layout(
            modifier = modifier
                .fillMaxWidth()
                .background(containerColor)
                .drawBehind {
                    // Nothing is drawn while fully faded out, so a hidden divider costs no draw
                    // call.
                    if (dividerAlpha > 0f) {
                        val dividerHeight = 1.dp.toPx()
                        // The 1dp line sits inside the bottom edge: for a 64dp bar its top is at
                        // 63dp.
                        drawRect(
                            color = dividerColor.copy(alpha = dividerAlpha),
                            topLeft = Offset(x = 0f, y = size.height - dividerHeight),
                            size = Size(width = size.width, height = dividerHeight),
                        )
                    }
                }
                .windowInsetsPadding(windowInsets)
                .heightIn(min = FlexDimens.topBarHeight)
                .padding(horizontal = 4.dp),
            content = {
                Box(
                    modifier = Modifier.layoutId(NavId),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The Box is emitted even without onBack, so the nav slot still exists with
                    // zero width, and the policy uses that zero width to fall back to
                    // leadingInsetPx.
                    if (onBack != null) {
                        FlexIconButton(
                            icon = FlexIcons.back,
                            contentDescription = backContentDescription,
                            onClick = onBack,
                            tint = FlexColors.grey800,
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .layoutId(TitleId)
                        .graphicsLayer {
                            alpha = titleAlpha
                            // At titleAlpha 0 the title sits 4dp lower; it rises into place as it
                            // fades in.
                            translationY = (1f - titleAlpha) * 4.dp.toPx()
                        }
                        .then(
                            if (titleVisible) {
                                // A visible title merges title and subtitle into one heading node;
                                // a hidden title clears its semantics so screen readers skip text
                                // drawn transparent, though it still takes layout space.
                                Modifier.semantics(mergeDescendants = true) { heading() }
                            } else {
                                Modifier.clearAndSetSemantics { }
                            },
                        ),
                    horizontalAlignment = if (centerTitle) Alignment.CenterHorizontally else Alignment.Start,
                ) {
                    Text(
                        text = title,
                        style = if (centerTitle) {
                            MaterialTheme.typography.titleMedium
                        } else {
                            MaterialTheme.typography.titleLarge
                        },
                        color = FlexColors.grey900,
                        textAlign = if (centerTitle) TextAlign.Center else TextAlign.Start,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank or null subtitle emits nothing, so the title alone sets the block
                    // height.
                    if (!subtitle.isNullOrBlank()) {
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = FlexColors.grey500,
                            textAlign = if (centerTitle) TextAlign.Center else TextAlign.Start,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                CompositionLocalProvider(LocalContentColor provides FlexColors.grey700) {
                    // Actions get their own grey700 content color, so icons inside them tint
                    // differently from the title.
                    Row(
                        modifier = Modifier.layoutId(ActionsId),
                        verticalAlignment = Alignment.CenterVertically,
                        content = actions,
                    )
                }
            },
            measurePolicy = remember(centerTitle, titleGapPx, leadingInsetPx, density) {
                // Title sits between nav and actions; a centered title reserves the wider side on both ends.
                MeasurePolicy { measurables, constraints ->
                    val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
                    // Loose constraints let nav and actions take their natural sizes; both must be
                    // measured before the title, because its width depends on them.
                    val navPlaceable = measurables
                        .first { it.layoutId == NavId }
                        .measure(looseConstraints)
                    val actionsPlaceable = measurables
                        .first { it.layoutId == ActionsId }
                        .measure(looseConstraints)

                    // Example with maxWidth 400, nav 48, actions 96 and gap 4: centered reserves
                    // 96 on each side, giving 400-192-8 = 200; start-aligned gives 400-52-96-4 =
                    // 248, or 400-16-96-4 = 284 with no nav.
                    val titleMaxWidth = when {
                        centerTitle -> {
                            val sideWidth = maxOf(navPlaceable.width, actionsPlaceable.width)
                            (constraints.maxWidth - sideWidth * 2 - titleGapPx * 2)
                                .coerceAtLeast(0)
                        }

                        else -> {
                            val nav = if (navPlaceable.width > 0) navPlaceable.width + titleGapPx else leadingInsetPx
                            (constraints.maxWidth - nav - actionsPlaceable.width - titleGapPx)
                                .coerceAtLeast(0)
                        }
                    }
                    // Title constraints have minWidth 0, so short titles stay narrow; height is
                    // bounded only by the loosened max height.
                    val titlePlaceable = measurables
                        .first { it.layoutId == TitleId }
                        .measure(
                            Constraints(
                                maxWidth = titleMaxWidth,
                                maxHeight = looseConstraints.maxHeight,
                            ),
                        )

                    val width = constraints.maxWidth
                    // The bar is as tall as the tallest slot, with the title block getting an
                    // extra 12dp of vertical room, and never below the incoming min height.
                    val height = maxOf(
                        constraints.minHeight,
                        navPlaceable.height,
                        actionsPlaceable.height,
                        titlePlaceable.height + with(density) { 12.dp.roundToPx() },
                    )

                    layout(width, height) {
                        // placeRelative mirrors positions in right-to-left layouts, so nav lands
                        // on the right edge there.
                        navPlaceable.placeRelative(x = 0, y = (height - navPlaceable.height) / 2)
                        actionsPlaceable.placeRelative(x = width - actionsPlaceable.width, y = (height - actionsPlaceable.height) / 2)

                        // A centered title is centred on the full width, not between the slots;
                        // reserving the wider side during measurement keeps it clear of both.
                        // Width 400 and title 150 give x = 125.
                        val titleX = if (centerTitle) {
                            ((width - titlePlaceable.width) / 2f).roundToInt()
                        } else {
                            // Matches the start offset assumed when measuring, so the measured
                            // width fits exactly before the actions.
                            if (navPlaceable.width > 0) navPlaceable.width + titleGapPx else leadingInsetPx
                        }
                        titlePlaceable.placeRelative(x = titleX, y = (height - titlePlaceable.height) / 2)
                    }
                }
            },
        )
    }
}

/**
 * The headline takes the remaining row width through weight, pushing trailing content to the end;
 * the subtitle appears below after a 4dp gap only when non-blank.
 */
@Composable
fun LargeTitle(
    text: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = text,
                style = MaterialTheme.typography.headlineLarge,
                color = FlexColors.grey900,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
            if (trailing != null) {
                Spacer(Modifier.width(8.dp))
                trailing()
            }
        }
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = FlexColors.grey600,
            )
        }
    }
}

/**
 * Collapsed once the large-title item has scrolled past, or its own item has scrolled more than
 * collapseOffset; scrolled as soon as the list moves at all. With 40dp at density 2 the threshold
 * is 80px, so index equal to largeTitleIndex with offset 81 counts as collapsed.
 */
@Composable
fun rememberCollapsingTitleState(
    listState: LazyListState,
    largeTitleIndex: Int = 0,
    collapseOffset: Dp = 40.dp,
): CollapsingTitleState {
    val density = LocalDensity.current
    val collapseOffsetPx = with(density) { collapseOffset.roundToPx() }

    // derivedStateOf makes readers recompose only when a flag flips, not on every scrolled pixel.
    return remember(listState, largeTitleIndex, collapseOffsetPx) {
        CollapsingTitleState(
            collapsedState = derivedStateOf {
                when {
                    listState.firstVisibleItemIndex > largeTitleIndex -> true
                    // Items before largeTitleIndex fall through to false, so the title stays
                    // expanded while they are on screen.
                    listState.firstVisibleItemIndex == largeTitleIndex -> listState.firstVisibleItemScrollOffset > collapseOffsetPx
                    else -> false
                }
            },
            scrolledState = derivedStateOf {
                // The scrolled flag ignores largeTitleIndex and reports any movement away from the
                // very top.
                listState.firstVisibleItemIndex > 0 ||
                    listState.firstVisibleItemScrollOffset > 0
            },
        )
    }
}

/**
 * Same collapse and scrolled rules as the list overload, read from a lazy grid's first visible
 * item.
 */
@Composable
fun rememberCollapsingTitleState(
    gridState: LazyGridState,
    largeTitleIndex: Int = 0,
    collapseOffset: Dp = 40.dp,
): CollapsingTitleState {
    val density = LocalDensity.current
    val collapseOffsetPx = with(density) { collapseOffset.roundToPx() }

    return remember(gridState, largeTitleIndex, collapseOffsetPx) {
        CollapsingTitleState(
            collapsedState = derivedStateOf {
                when {
                    gridState.firstVisibleItemIndex > largeTitleIndex -> true
                    gridState.firstVisibleItemIndex == largeTitleIndex -> gridState.firstVisibleItemScrollOffset > collapseOffsetPx
                    else -> false
                }
            },
            scrolledState = derivedStateOf {
                gridState.firstVisibleItemIndex > 0 ||
                    gridState.firstVisibleItemScrollOffset > 0
            },
        )
    }
}

/**
 * A plain ScrollState has no item index, so titleTopOffset adds the title's distance from the top
 * of the content to the threshold: 40dp plus 24dp collapses after 64dp of scroll.
 */
@Composable
fun rememberCollapsingTitleState(
    scrollState: ScrollState,
    collapseOffset: Dp = 40.dp,
    titleTopOffset: Dp = 0.dp,
): CollapsingTitleState {
    val density = LocalDensity.current
    val collapseOffsetPx = with(density) { (collapseOffset + titleTopOffset).roundToPx() }

    // titleTopOffset is folded into collapseOffsetPx, so that single key covers changes to either
    // Dp value.
    return remember(scrollState, collapseOffsetPx) {
        CollapsingTitleState(
            collapsedState = derivedStateOf { scrollState.value > collapseOffsetPx },
            scrolledState = derivedStateOf { scrollState.value > 0 },
        )
    }
}
