package com.velnerio.feature.contract

import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController

/**
 * Navigates only while [entry] is resumed, so callbacks from a screen that is
 * no longer in front do not change the back stack.
 */
fun NavHostController.navigateFrom(entry: NavBackStackEntry, route: Any) {
    if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) navigate(route)
}

/**
 * Pops only while entry is still on top, so a late or repeated callback cannot pop another screen.
 */
fun NavHostController.popFrom(entry: NavBackStackEntry) {
    if (currentBackStackEntry?.id == entry.id) popBackStack()
}

/**
 * If [entry] is current and the entry behind it is the Home route, pops back
 * through Home inclusive; otherwise pops just the current entry.
 */
fun NavHostController.popQuickActionReview(entry: NavBackStackEntry) {
    if (currentBackStackEntry?.id != entry.id) return
    val quickActionHome = previousBackStackEntry
        ?.takeIf { it.destination.hasRoute(ContractHomeRoute::class) }
    // Inclusive pop also removes Home; if that pop returns false, only this entry is popped.
    if (quickActionHome == null || !popBackStack(quickActionHome.destination.id, true)) {
        popBackStack()
    }
}

/**
 * Navigates only if [entry] is still the current destination.
 */
fun NavHostController.navigateIfCurrent(entry: NavBackStackEntry, route: Any) {
    // Matching by entry id means another instance of the same route does not count.
    val isCurrentReview = currentBackStackEntry?.id == entry.id
    if (isCurrentReview) navigate(route)
}
