package com.velnerio.core.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.rememberReducedMotion

/** Stable SaveableStateProvider key for the list pane state. */
private const val LIST_PANE_KEY = "AdaptiveListDetail.list"

/**
 * Current window size in dp. Uses the window container size from `LocalWindowInfo`
 * when it is known; while the container still reports a 0 size (e.g. before the first
 * layout), falls back to the `LocalConfiguration` screen size.
 */
@Composable
fun currentWindowSizeDp(): Pair<Dp, Dp> {
    // containerSize can be 0 before the first layout, so a non-zero width and height are both
    // required before it is used.
    val windowSizePx: IntSize = LocalWindowInfo.current.containerSize
    val configuration = LocalConfiguration.current
    return if (windowSizePx.width > 0 && windowSizePx.height > 0) {
        val density = LocalDensity.current
        with(density) { windowSizePx.width.toDp() to windowSizePx.height.toDp() }
    } else {
        // Configuration sizes are already in dp and need no density conversion.
        configuration.screenWidthDp.dp to configuration.screenHeightDp.dp
    }
}

/**
 * Window width class computed via [WindowWidthClass.fromWidth]. Use this to pick
 * a content layout (list ↔ grid, columns, navigation chrome).
 */
@Composable
fun rememberWindowWidthClass(): WindowWidthClass {
    val (widthDp, _) = currentWindowSizeDp()
    return WindowWidthClass.fromWidth(widthDp)
}

/**
 * True for an Expanded window, or for a Medium window that is wider than it is tall,
 * using the same window-size source as [rememberWindowWidthClass]/[AdaptiveListDetail].
 */
@Composable
fun isWideLayout(): Boolean {
    val (widthDp, heightDp) = currentWindowSizeDp()
    return when (WindowWidthClass.fromWidth(widthDp)) {
        WindowWidthClass.Expanded -> true
        // A Medium window counts as wide only in landscape, e.g. 700 x 500 dp is wide but 700 x
        // 900 dp is not.
        WindowWidthClass.Medium -> widthDp > heightDp
        WindowWidthClass.Compact -> false
    }
}

/**
 * Horizontal screen padding: [FlexDimens.screenPadding] on compact windows,
 * [FlexDimens.screenPaddingLarge] otherwise.
 */
@Composable
fun screenHorizontalPadding(): Dp =
    if (rememberWindowWidthClass().isCompact) FlexDimens.screenPadding
    else FlexDimens.screenPaddingLarge

/**
 * Caps content width to [maxWidth] and centers it horizontally. Has no effect at or
 * below the cap, so it is safe to apply on any window size.
 */
fun Modifier.contentMaxWidth(maxWidth: Dp = FlexDimens.contentMaxWidth): Modifier =
    this.fillMaxWidth()
        .wrapContentWidth(Alignment.CenterHorizontally)
        .widthIn(max = maxWidth)
        .fillMaxWidth()

/**
 * Master/detail container that adapts by window width class.
 *
 * - **Expanded**: two panes side by side. [list] sits in a left pane of [listPaneWidth];
 *   the right pane uses [showDetailPane] to choose between [detail] and [emptyDetail],
 *   cross-fading between them. A [VerticalHairline] separates the panes.
 * - **Compact/Medium**: a single pane. [showDetailPane] chooses between [list] and
 *   [detail], animated with a slide and a fade (snapped when reduced motion is on).
 *
 * The list's saveable state is kept in a [rememberSaveableStateHolder] under a stable
 * key, so it survives the list pane leaving composition in single-pane mode. Callers
 * should remember their scroll state (e.g. `rememberLazyListState()` /
 * `rememberScrollState()`) inside [list].
 *
 * @param showDetailPane Whether the detail is shown.
 * @param list Composable rendered in the left pane (two-pane) or full-screen (single-pane).
 * @param detail Composable rendered when [showDetailPane] is true.
 * @param emptyDetail Composable rendered in the right pane on two-pane when
 *   [showDetailPane] is false.
 * @param modifier Modifier applied to the outer container.
 * @param onBackFromDetail Optional back action. Wired to [BackHandler] only on single-pane
 *   while the detail is shown, so back returns to the list.
 * @param listPaneWidth Width of the left pane; defaults to [FlexDimens.listPaneWidth].
 * @param listPaneColor Background of the list pane; defaults to grey100.
 * @param detailPaneColor Background of the detail pane; defaults to white.
 * @param widthClass Resolved [WindowWidthClass]. Defaults to [rememberWindowWidthClass]
 *   but can be supplied explicitly.
 */
@Composable
fun AdaptiveListDetail(
    showDetailPane: Boolean,
    list: @Composable () -> Unit,
    detail: @Composable () -> Unit,
    emptyDetail: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    onBackFromDetail: (() -> Unit)? = null,
    listPaneWidth: Dp = FlexDimens.listPaneWidth,
    listPaneColor: Color = FlexColors.grey100,
    detailPaneColor: Color = FlexColors.white,
    widthClass: WindowWidthClass = rememberWindowWidthClass(),
) {
    val isExpanded = widthClass.isExpanded
    val reducedMotion = rememberReducedMotion()
    // On two-pane, each pane consumes the system-bar side it is flush with.
    val localInsets = FlexWindowInsets.systemBars
    val saveableStateHolder = rememberSaveableStateHolder()

    // On single-pane, back while a detail replaces the list returns to the list.
    BackHandler(
        enabled = !isExpanded && showDetailPane && onBackFromDetail != null,
        onBack = { onBackFromDetail?.invoke() },
    )

    // Both animations follow showDetailPane; with reduced motion they snap, so the list and detail
    // swap within a frame.
    val transition = updateTransition(targetState = showDetailPane, label = "listDetail")
    val slide by transition.animateFloat(
        transitionSpec = {
            if (reducedMotion) snap() else tween(
            durationMillis = 300,
            easing = FlexMotion.emphasizedDecelerate,
        )
        },
        label = "listDetailSlide",
    ) { target -> if (target) 1f else 0f }
    val fade by transition.animateFloat(
        transitionSpec = { if (reducedMotion) snap() else tween(durationMillis = 220) },
        label = "listDetailFade",
    ) { target -> if (target) 1f else 0f }

    // derivedStateOf makes readers recompose only when the boolean flips, not on every animation
    // frame.
    val slideIncomplete by remember { derivedStateOf { slide < 1f } }
    val detailAnimating by remember { derivedStateOf { slide > 0f || fade > 0f } }

    Box(modifier = modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .then(
                    if (isExpanded) {
                        Modifier
                            .width(listPaneWidth)
                            .fillMaxHeight()
                    } else Modifier.fillMaxSize()
                )
                .then(
                    if (isExpanded) Modifier.consumeWindowInsets(localInsets.only(WindowInsetsSides.End))
                    else Modifier
                )
                .graphicsLayer {
                    if (!isExpanded) {
                        // Parallax: at full slide the list shifts left by a tenth of its width,
                        // e.g. 400 px wide gives -40 px.
                        translationX = -slide * size.width / 10f
                        // Dims the list to 0.85 alpha at fade = 1 and leaves it at 1 at fade = 0.
                        alpha = 1f - fade * (1f - 0.85f)
                    }
                },
        ) {
            // The list stays composed while the detail is still sliding in, so it remains visible
            // behind it. Once the slide reaches 1 it leaves composition, and the saveable holder
            // keeps its state for the return.
            if (isExpanded || !showDetailPane || slideIncomplete) {
                // Stable key + saveable holder so the list's remembered state survives
                // the list leaving composition.
                Box(modifier = Modifier.fillMaxSize().background(listPaneColor)) {
                    // The same key is used in both layouts, so switching width class keeps the
                    // list's saved state.
                    saveableStateHolder.SaveableStateProvider(LIST_PANE_KEY) {
                        list()
                    }
                }
            }
        }
        if (isExpanded) {
            // The hairline starts right after the list pane, and the detail pane's start padding
            // adds the hairline width so the two do not overlap.
            VerticalHairline(modifier = Modifier.padding(start = listPaneWidth))
        }
        Box(
            modifier = Modifier
                .padding(start = if (isExpanded) FlexDimens.hairline + listPaneWidth else 0.dp)
                .fillMaxSize()
                .then(
                    if (isExpanded) Modifier.consumeWindowInsets(localInsets.only(WindowInsetsSides.Start))
                    else Modifier
                )
                .graphicsLayer {
                    if (!isExpanded) {
                        // The detail enters from a quarter of its width to the right, e.g. 400 px
                        // wide gives 100 px at slide 0 and 0 px at slide 1.
                        translationX = (1f - slide) * size.width / 4f
                        // On two-pane no layer properties are set, so both panes draw with no
                        // offset and full opacity whatever the transition holds.
                        alpha = fade
                    }
                },
        ) {
            // The detail stays composed until both slide and fade return to 0, so it can animate
            // out after showDetailPane turns false instead of vanishing at once.
            if (isExpanded || showDetailPane || detailAnimating) {
                Box(modifier = Modifier.fillMaxSize().background(detailPaneColor)) {
                    // Cross-fade between detail and the empty placeholder on two-pane.
                    Crossfade(
                        targetState = isExpanded && !showDetailPane,
                        animationSpec = tween(durationMillis = 220),
                        label = "detailPane",
                    ) { empty ->
                        Box(modifier = Modifier.fillMaxSize()) {
                            if (empty) emptyDetail() else detail()
                        }
                    }
                }
            }
        }
    }
}
