package com.velnerio.feature.grip

import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnerio.core.ui.navigation.LocalFlexTabBar
import com.velnerio.core.ui.navigation.leaveScreen
import com.velnerio.feature.grip.ui.GripIntroScreen

@Composable
fun GripIntro(entry: NavBackStackEntry, controller: NavHostController) {
    val tabBar = LocalFlexTabBar.current
    GripIntroScreen(
        onStart = { push(entry, controller, GripQuizRoute) },
        onViewCatalog = { push(entry, controller, GripCatalogRoute) },
        onSearchCatalog = { push(entry, controller, GripCatalogSearchRoute) },
        onExit = { if (entry.isCurrent()) controller.leaveScreen(entry, tabBar) },
    )
}

/**
 * Drops taps while this entry is below RESUMED, such as mid-transition, so a double tap cannot
 * push two screens.
 */
private fun push(entry: NavBackStackEntry, controller: NavHostController, route: Any) {
    if (entry.isCurrent()) {
        // launchSingleTop keeps the route from stacking on top of itself.
        controller.navigate(route) { launchSingleTop = true }
    }
}

internal fun NavBackStackEntry.isCurrent(): Boolean =
    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

/**
 * Guarded like push, so repeated back presses pop only once.
 */
internal fun NavBackStackEntry.popIfCurrent(controller: NavHostController) {
    if (isCurrent()) controller.popBackStack()
}
