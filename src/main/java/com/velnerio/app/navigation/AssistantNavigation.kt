package com.velnerio.app.navigation

import android.util.Log
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hasRoute
import com.velnerio.core.ui.navigation.AppRoutes
import kotlin.reflect.KClass

/** Logcat tag for assistant navigation failures. */
private const val TAG = "AssistantNavigation"

/** Frames [awaitLeft] waits for an entry to stop being the current back stack entry. */
private const val LEAVE_WAIT_FRAMES = 6

/** Frames [awaitResumed] waits for an entry to reach RESUMED. */
private const val RESUME_WAIT_FRAMES = 120

/**
 * Opens [route] (a registered [AppRoutes] route object or a route string) to serve an
 * assistant request, following the plan of [AssistantNavRules]. Depending on the plan, the
 * route's tab is switched to through [switchTab], the route or Home is pushed, nothing is
 * opened, or the caller is asked to walk back to Home or to the tab root.
 * Navigation failures are logged and reported as [AssistantNavResult.Failed].
 */
fun NavController.navigateForAssistant(
    route: Any,
    tabRootRoutes: Set<KClass<*>> = emptySet(),
    switchTab: NavController.(Any) -> Unit = { selectTab(it) },
): AssistantNavResult {
    // `navigate` throws when the route has no registered destination, so a thrown navigation
    // must become a Failed result, never a crash.
    return try {
        // The entry id is captured before any navigation, so an open only counts as successful
        // once the current entry id has changed.
        val entry = currentBackStackEntry
        val entryId = entry?.id
        val atHome = entry?.isHome() == true
        val isTopLevel = route::class in tabRootRoutes
        val plan = AssistantNavRules.plan(
            routeIsHome = route is AppRoutes.Home,
            currentIsHome = atHome,
            homeInStack = atHome || runCatching { getBackStackEntry(AppRoutes.Home::class) }.isSuccess,
            routeIsTabRoot = isTopLevel,
            currentIsRoute = isTopLevel && entry?.destination?.hasRoute(route::class) == true,
            routeInStack = isTopLevel && runCatching { getBackStackEntry(route) }.isSuccess,
        )
        when (plan) {
            AssistantNavPlan.SWITCH_TAB -> {
                switchTab(this, route)
                val now = currentBackStackEntry
                when {
                    // An unchanged id means the tab switch did not move the back stack.
                    now == null || now.id == entryId -> AssistantNavResult.Failed
                    !now.destination.hasRoute(route::class) ->
                        // The switch landed somewhere other than the requested tab root:
                        // ask for a walk back to it instead of reporting an open.
                        AssistantNavResult.BackToTabRoot(route::class)
                    else -> AssistantNavResult.Opened(entryId = now.id, openedFromEntryId = null)
                }
            }
            AssistantNavPlan.STAY_TAB_ROOT -> AssistantNavResult.NothingOpened
            AssistantNavPlan.BACK_TO_TAB_ROOT -> AssistantNavResult.BackToTabRoot(route::class)
            AssistantNavPlan.PUSH -> {
                // The smart cast sends a String to the route-string overload of `navigate`, and
                // any other route object to the type-safe overload.
                if (route is String) navigate(route) else navigate(route)
                val now = currentBackStackEntry
                if (now == null || now.id == entryId) {
                    AssistantNavResult.Failed
                } else {
                    // The entry that was current before the push is returned alongside the new
                    // one.
                    AssistantNavResult.Opened(entryId = now.id, openedFromEntryId = entryId)
                }
            }
            AssistantNavPlan.STAY_HOME -> AssistantNavResult.NothingOpened
            AssistantNavPlan.BACK_TO_HOME -> AssistantNavResult.BackToHome
            AssistantNavPlan.PUSH_HOME -> {
                // Home is pushed but reported as NothingOpened, so no opened entry id is handed
                // back.
                navigate(AppRoutes.Home)
                AssistantNavResult.NothingOpened
            }
        }
    } catch (e: IllegalArgumentException) {
        // No destination registered for the route: a contained failure.
        Log.e(TAG, "No destination registered for the assistant route $route", e)
        AssistantNavResult.Failed
    } catch (e: IllegalStateException) {
        // Invalid navigation state: the caller sees a failed open, not a thrown navigation.
        Log.e(TAG, "Assistant navigation to $route failed", e)
        AssistantNavResult.Failed
    }
}

/**
 * Returns the app to Home by dispatching real back presses through [dispatcher], one at a
 * time, for as long as [AssistantNavRules.mayStepBack] allows another step.
 */
suspend fun NavController.walkBackToHome(dispatcher: OnBackPressedDispatcher) {
    walkBack(dispatcher) { current, steps ->
        AssistantNavRules.mayStepBack(
            currentIsHome = current.isHome(),
            hasPreviousEntry = previousBackStackEntry != null,
            stepsTaken = steps,
        )
    }
}

/**
 * Returns the app to [root]'s tab by dispatching real back presses for as long as
 * [AssistantNavRules.mayStepBackToTabRoot] allows another step. Home and the tab roots in
 * [tabRootRoutes] are reported to the rules as stop-only destinations.
 */
suspend fun NavController.walkBackToTabRoot(
    root: KClass<*>,
    tabRootRoutes: Set<KClass<*>>,
    dispatcher: OnBackPressedDispatcher,
) {
    walkBack(dispatcher) { current, steps ->
        val dest = current.destination
        val atRoot = dest.hasRoute(root)
        // Home and every tab root are passed on as stop-only, whichever root is the target.
        val stopOnly =
            dest.hasRoute(AppRoutes.Home::class) || tabRootRoutes.any { dest.hasRoute(it) }
        AssistantNavRules.mayStepBackToTabRoot(
            currentIsTarget = atRoot,
            currentIsTabRoot = stopOnly,
            hasPreviousEntry = previousBackStackEntry != null,
            stepsTaken = steps,
        )
    }
}

/**
 * Dispatches back presses one at a time while [mayStep] allows it. Each press is sent only once
 * the current entry has reached RESUMED, and the walk continues only after that entry was
 * observed to leave the top of the back stack.
 */
private suspend fun NavController.walkBack(
    dispatcher: OnBackPressedDispatcher,
    mayStep: (NavBackStackEntry, steps: Int) -> Boolean,
) {
    // Let a preceding navigation settle for two frames before the first decision.
    repeat(2) { withFrameNanos {} }

    var steps = 0
    while (true) {
        val current = currentBackStackEntry ?: break // navigation torn down: stop defensively
        if (!mayStep(current, steps)) break
        // Only press back once the current screen has settled.
        if (!awaitResumed(current)) break
        dispatcher.onBackPressed()
        // Steps are counted only after a press was dispatched, so the rules see how many presses
        // have actually been sent.
        steps++
        // One back removes one screen: wait until it actually left before deciding again.
        if (!awaitLeft(current)) break
    }
}

/** Whether this entry's destination is the Home route. */
private fun NavBackStackEntry.isHome(): Boolean =
    destination.hasRoute(AppRoutes.Home::class)

/**
 * Waits up to [RESUME_WAIT_FRAMES] frames until [entry]'s lifecycle reaches RESUMED while it
 * is still the current entry: returns false if it stopped being current or the wait timed out.
 */
internal suspend fun NavController.awaitResumed(entry: NavBackStackEntry): Boolean {
    // At 60 frames per second this allows about two seconds for the entry to reach RESUMED.
    repeat(RESUME_WAIT_FRAMES) {
        // Identity is checked before lifecycle, so an entry that was replaced or popped during the
        // wait is never reported as resumed.
        if (currentBackStackEntry?.id != entry.id) return false
        if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return true
        withFrameNanos {}
    }
    return false
}

/**
 * Waits up to [LEAVE_WAIT_FRAMES] frames until [entry] is no longer the current back stack
 * entry (identity check, not destination).
 */
private suspend fun NavController.awaitLeft(entry: NavBackStackEntry): Boolean {
    repeat(LEAVE_WAIT_FRAMES) {
        if (currentBackStackEntry?.id != entry.id) return true
        withFrameNanos {}
    }
    // One more check after the last frame, so a leave in the final frame still counts: 6 frames
    // give 7 checks.
    return currentBackStackEntry?.id != entry.id
}
