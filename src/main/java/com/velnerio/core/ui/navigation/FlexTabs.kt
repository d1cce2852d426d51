package com.velnerio.core.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.velnerio.core.ui.components.FlexBottomBar
import com.velnerio.core.ui.components.FlexWindowInsets
import kotlinx.coroutines.flow.filter

/** Tab navigator. Null (previews, isolated tests) is benign: tab roots render their content as is. */
val LocalFlexTabNavigator = staticCompositionLocalOf<FlexTabNavigator?> { null }

/**
 * State of the bottom bar provided by the enclosing tab root; null outside a tab root.
 */
val LocalFlexTabBar = compositionLocalOf<FlexTabBarState?> { null }

/**
 * Bottom space occupied by the assistant overlay above the bottom bar (0 when hidden).
 */
val LocalAssistantBarInset = compositionLocalOf { 0.dp }

/**
 * Root of a tab: declares "this content is a bottom-bar base".
 *
 * While composed it attaches its [FlexTabBarState] to the navigator for the
 * current lifecycle owner and detaches it on disposal. It also owns "back
 * leaves the tab": when the tab has a leave target, back calls
 * [FlexTabBarState.leave]. The state is provided to the content through
 * [LocalFlexTabBar].
 *
 * Without a navigator the content is rendered as is.
 */
@Composable
fun FlexTabRoot(tabKey: String, content: @Composable () -> Unit) {
    val navigator = LocalFlexTabNavigator.current ?: run {
        // Benign degradation (previews/tests without navigator): transparent.
        content()
        // Skips attach, back handling and the provider, so isTabRoot() is false inside.
        return
    }

    // A new tabKey or navigator yields a new state, which re-runs the effect below: the old state
    // is detached before the new one is attached.
    val state = remember(tabKey, navigator) { FlexTabBarState(tabKey, navigator) }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(navigator, lifecycleOwner, state) {
        navigator.attachTabRoot(lifecycleOwner, state)
        onDispose {
            navigator.detachTabRoot(lifecycleOwner, state)
        }
    }

    // The handler is always registered; it is enabled only while the tab has
    // a leave target, otherwise back falls through to the global handling.
    BackHandler(enabled = FlexTabRules.leaveTarget(tabKey, navigator.tabs) != null) {
        state.leave()
    }

    CompositionLocalProvider(LocalFlexTabBar provides state, content)
}

/** True inside the content of a tab root. */
@Composable
fun isTabRoot(): Boolean = LocalFlexTabBar.current != null

/**
 * Pops the current back stack entry only if it is still the requested one.
 *
 * Inside a tab root, leaving the tab takes precedence over popping.
 */
fun NavController.leaveScreen(entry: NavBackStackEntry, tabBar: FlexTabBarState?) {
    // A stale entry (for example a second back press after the screen already changed) returns
    // without popping, so one request pops at most once.
    if (currentBackStackEntry?.id != entry.id) return
    // The tab root already handled the leave.
    if (tabBar != null && tabBar.leave()) return
    popBackStack()
}

/**
 * Render point of the bottom bar. Draws nothing outside a tab root or while the
 * navigator hides the bar, and reports to the state whether the bar is drawn.
 */
@Composable
fun FlexTabBarSlot(
    modifier: Modifier = Modifier,
    windowInsets: WindowInsets = FlexWindowInsets.bottom,
) {
    val state = LocalFlexTabBar.current ?: return
    val show = state.navigator.showBottomBar
    // Keyed on show: when it flips, onDispose first writes false, then the new value is written.
    // Leaving composition leaves false.
    DisposableEffect(state, show) {
        state.barDrawn = show
        onDispose { state.barDrawn = false }
    }
    if (!show) return
    FlexBottomBar(
        tabs = state.navigator.tabs,
        selectedKey = state.key,
        onSelect = state.navigator::select,
        modifier = modifier,
        onReselect = state.navigator::reselect,
        windowInsets = windowInsets,
    )
}

/**
 * Runs the latest [action] each time the tab of the enclosing tab root is
 * reselected. Does nothing outside a tab root.
 */
@Composable
fun OnTabReselect(action: suspend () -> Unit) {
    val state = LocalFlexTabBar.current ?: return
    // The collector below is keyed only on state, so a new action lambda does not restart it; the
    // newest one still runs.
    val latest by rememberUpdatedState(action)
    LaunchedEffect(state) {
        // Reselects of other tabs are ignored.
        state.navigator.reselects.filter { it == state.key }.collect { latest() }
    }
}
