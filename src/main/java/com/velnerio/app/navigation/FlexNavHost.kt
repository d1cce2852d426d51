package com.velnerio.app.navigation

import android.util.Log
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.velnerio.app.AppContainer
import com.velnerio.app.all.AllDestination
import com.velnerio.app.home.HomeDestination
import com.velnerio.app.shell.Badges
import com.velnerio.app.shell.ModeSwitchButton
import com.velnerio.app.shell.RoleHomeDestination
import com.velnerio.app.shell.ShellHost
import com.velnerio.app.shell.ShellLogic
import com.velnerio.core.ui.components.FlexNavigationLayout
import com.velnerio.core.ui.components.FlexNavigationRail
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.rememberFlexNavigationLayout
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.FlexTabRoot
import com.velnerio.core.ui.navigation.LocalAssistantBarInset
import com.velnerio.core.ui.navigation.LocalFlexTabNavigator
import com.velnerio.core.ui.navigation.LocalServerRefresh
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexTransitions
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.feature.assistant.AssistantPhase
import com.velnerio.feature.assistant.ui.AssistantOverlay
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Log tag for navigation and graph-registration failures. */
private const val TAG = "FlexNavHost"

/**
 * Pin value while a request is still being worked on with its card on screen. Unlike an
 * answer id it is never stored as the pinned id, so it opens the card on every entry.
 */
private const val WORKING_PIN = Long.MIN_VALUE

/** Zero insets on every side. */
private val NoInsets: WindowInsets = WindowInsets(0, 0, 0, 0)

/**
 * The app's navigation host: the feature graphs inside a [NavHost], driven by [AppTabs]
 * through an [AppTabNavigator], with an optional navigation rail and the assistant overlay
 * on top. Supply [shell] to run under the role shell (mode switcher + role tabs); the
 * standalone app passes null and gets the tabs straight from the container's features.
 */
@Composable
fun FlexNavHost(
    container: AppContainer,
    startDestination: StartDestination,
    onOnboardingDone: () -> Unit,
    modifier: Modifier = Modifier,
    shell: ShellHost? = null,
) {
    val navController = rememberNavController()
    // Remembered without a key: the NavHost start route is fixed at first composition, and a later
    // startDestination is ignored.
    val startRoute = remember { startDestination.route() }
    // Read from the settings graph's callback, so it always calls the latest lambda.
    val doneState = rememberUpdatedState(onOnboardingDone)

    // The assistant is a session container, not a route: its bar floats above every tab,
    // and its answer can open as a card on the entry that was on screen.
    val assistant = container.assistant
    val assistantState by assistant.state.collectAsStateWithLifecycle()

    TrackOnboarding(navController, onOnboardingDone)

    // Which back-stack entry the open card belongs to, and which entry it was opened from.
    // Ids survive rotation and process death.
    val cardOnEntry = rememberSaveable { mutableStateOf<String?>(null) }
    val cardedFrom = rememberSaveable { mutableStateOf<String?>(null) }

    val currentEntry by navController.currentBackStackEntryAsState()
    // Kept updated so the tab-switch and assistant-event code, which outlive a composition, use
    // the current dispatcher.
    val activityBackDispatcher = rememberUpdatedState(
        LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher,
    )
    // Keyed on the mode so the tabs object keeps its identity across the shell's other
    // state changes.
    val switcherMode = shell?.mode?.key
    // The tabs are rebuilt only when the container or the mode key changes.
    val tabs = remember(container, switcherMode) {
        if (shell == null) AppTabs.from(container.features)
        else AppTabs.forMode(shell.mode, container.features, container.roleFeatures)
    }
    // Tab switches run one at a time: a switch requested while another is still running
    // is dropped.
    val tabScope = rememberCoroutineScope()
    // A one-slot array, remembered once, lets the navigator's remembered lambda see the latest job
    // without recreating the navigator.
    val switchJob = remember { arrayOfNulls<Job>(1) }
    val tabNavigator = remember(navController, tabs) {
        AppTabNavigator(navController, tabs) { rootRoute ->
            if (switchJob[0]?.isActive != true) {
                switchJob[0] = tabScope.launch {
                    TabRootBackWalk(activityBackDispatcher, navController, rootRoute, tabs).walk()
                }
            }
        }
    }
    // Bottom bar or rail, as the window calls for.
    val layout = rememberFlexNavigationLayout()
    // Runs after every successful composition, so the navigator follows window-size changes.
    SideEffect { tabNavigator.showBottomBar = layout == FlexNavigationLayout.BottomBar }
    // Badges are republished into the navigator as they change so they live with the tabs
    // they annotate.
    val badgeFlow: StateFlow<Badges> = shell?.controller?.badges
        ?: remember { MutableStateFlow(Badges.None) }
    val liveBadges by badgeFlow.collectAsStateWithLifecycle()
    // Without a shell no tab has a badge.
    val badges = if (shell == null) {
        emptyMap()
    } else {
        tabs.tabs.associate { tab ->
            tab.key to ShellLogic.badgeFor(tab.key, shell.mode.key, liveBadges)
        }
    }
    SideEffect { tabNavigator.badges = badges }

    // Server-backed screens reload themselves on this signal.
    val refreshSignal: StateFlow<Int> = shell?.controller?.refreshSignal
        ?: remember { MutableStateFlow(0) }
    val serverRefresh by refreshSignal.collectAsStateWithLifecycle()

    // Opening the booking tab marks the shell's pending bookings as seen.
    val currentRootKey = tabs.keyOfRoot(currentEntry?.destination)
    // Keyed on the refresh signal as well, so every server refresh while the booking tab is open
    // marks the bookings seen again.
    LaunchedEffect(currentRootKey, shell, serverRefresh) {
        if (shell != null && currentRootKey == "booking") {
            shell.controller.onBookingOpened()
        }
    }
    val selectedTabKey = remember(currentEntry) {
        // getBackStackEntry throws when the route is not on the back stack, so a tab counts as
        // selected when its root is anywhere on the stack, not only on top.
        tabs.selectedKey { route ->
            runCatching { navController.getBackStackEntry(route) }.isSuccess
        }
    }
    // Tells the navigator each time a new entry comes on screen.
    LaunchedEffect(currentEntry?.id) {
        // A null id is passed when the back stack is empty.
        tabNavigator.onEntryShown(currentEntry?.id)
    }

    val tabBarShown = AppTabs.tabBarShown(
        tabNavigator.barDrawn(currentEntry),
        currentRootKey != null,
        layout == FlexNavigationLayout.BottomBar,
    )
    // The rail is hidden while onboarding is on screen.
    val showRailNavigation = layout == FlexNavigationLayout.Rail &&
        currentEntry?.isOnboarding() != true

    // Follows the assistant's navigation requests while the host is started.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(assistant, navController, lifecycleOwner, tabs, tabNavigator) {
        // Events are collected only while the host is at least STARTED; collection stops below
        // that and restarts on return.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Attaches the screen host the assistant opens screens through, and follows its
            // navigation events, until the host drops below STARTED.
            AssistantScreenHostSession(
                navController, tabs, assistant, activityBackDispatcher, tabNavigator, cardOnEntry, cardedFrom,
            ).run(this)
        }
    }

    // The id the card should be pinned to: the working pin while a request runs on screen,
    // the answer's id once an on-screen answer arrives, otherwise none.
    val pinned = when (val phase = assistantState.phase) {
        is AssistantPhase.Thinking -> WORKING_PIN.takeIf { phase.onScreen }
        is AssistantPhase.Answer ->
            if (phase.onScreen) phase.answer.id else null
        else -> null
    }
    // The last answer id the card was opened for; survives process death.
    var pinnedId by rememberSaveable { mutableLongStateOf(-1L) }
    LaunchedEffect(currentEntry?.id, pinned) {
        // With no entry on screen the card is left as it is.
        val entry = currentEntry ?: return@LaunchedEffect
        // The working pin reopens the card on every entry change while a request runs, but an
        // answer id opens it only once. For example, with answer 42 already pinned, moving to
        // another entry leaves the card where it was instead of following it.
        if (pinned != null && (pinned == WORKING_PIN || pinned != pinnedId)) {
            // Open the card on the entry that is on screen now.
            cardOnEntry.value = entry.id
            // The entry below the new card's entry is kept so openedEntryGone can judge whether
            // the card's entry has been left.
            cardedFrom.value = navController.previousBackStackEntry?.id
            // Only answer ids are stored, so pinnedId keeps the last answer even while a later
            // request is working.
            if (pinned != WORKING_PIN) pinnedId = pinned
            return@LaunchedEffect
        }
        // Once the card's entry is gone, forget it and close the bar.
        if (AssistantNavRules.openedEntryGone(
                entry.id,
                entry.destination.hasRoute<AppRoutes.Home>(),
                cardOnEntry.value,
                cardedFrom.value,
            )
        ) {
            // Both ids are cleared together so a stale cardedFrom cannot outlive its card.
            cardOnEntry.value = null
            cardedFrom.value = null
            // Reads the controller's current state instead of the collected snapshot, and closes
            // only a bar that is still wanted.
            if (assistant.state.value.barWanted) assistant.close()
        }
    }

    // Route classes of every feature's quick action; string routes are left out.
    val quickActionRouteClasses = remember(container) {
        // String routes have no route class to test with hasRoute, so only typed routes are kept,
        // by their class.
        container.features.mapNotNull { feature ->
            feature.quickActionRoute?.takeUnless { it is String }?.let { route -> route::class }
        }
    }
    // A null destination counts as not being on a quick-action screen.
    val barSuppressed = AssistantNavRules.barSuppressed(
        currentEntry?.destination?.let { destination ->
            quickActionRouteClasses.any { destination.hasRoute(it) }
        } == true,
    )

    // The assistant bar's reported height is applied only while no pointer is down, so the
    // body does not resize in the middle of a gesture.
    var bottomBarOverlayHeight by remember { mutableIntStateOf(0) }
    var pointerDown by remember { mutableStateOf(false) }
    var appliedBottomBarOverlayHeight by remember { mutableIntStateOf(0) }
    // Keyed on pointerDown too, so a height reported mid-gesture is applied as soon as the last
    // pointer lifts.
    LaunchedEffect(bottomBarOverlayHeight, pointerDown) {
        if (!pointerDown) {
            appliedBottomBarOverlayHeight = bottomBarOverlayHeight
        }
    }
    // Reduced motion jumps straight to the new height.
    val reducedMotion = rememberReducedMotion()
    val bottomBarOverlayHeightTransition: AnimationSpec<Int> = if (reducedMotion) {
        // Reduced motion applies each new height at once.
        snap()
    } else {
        tween(220, easing = FlexMotion.emphasizedDecelerate)
    }
    val animatedBottomBarOverlayHeight by animateIntAsState(
        targetValue = appliedBottomBarOverlayHeight,
        animationSpec = bottomBarOverlayHeightTransition,
        label = "assistantBarHeight",
    )

    Box(
        modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // The Initial pass sees each event before children do, without consuming
                        // it, so touches that children handle still count. The flag drops back to
                        // false once every pointer is up.
                        pointerDown = event.changes.any { it.pressed }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        val density = LocalDensity.current
        // Pixels, to be compared with the overlay height, which is also in pixels.
        val bottomInset = FlexWindowInsets.bottom.getBottom(density)
        // The part of the assistant bar that reaches above the tab bar and the system inset.
        val assistantBarInset = if (tabBarShown && animatedBottomBarOverlayHeight > 0) {
            with(density) {
                (animatedBottomBarOverlayHeight - bottomInset - FlexV3.bottomBarHeight.roundToPx())
                    .coerceAtLeast(0)
                    .toDp()
            }
        } else {
            0.dp
        }

        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (showRailNavigation) {
                FlexNavigationRail(
                    tabs = tabNavigator.tabs,
                    selectedKey = selectedTabKey,
                    onSelect = tabNavigator::select,
                    onReselect = tabNavigator::reselect,
                    header = {},
                )
            }
            CompositionLocalProvider(
                LocalFlexTabNavigator provides tabNavigator,
                LocalAssistantBarInset provides assistantBarInset,
                LocalServerRefresh provides serverRefresh,
            ) {
                NavHost(
                    navController = navController,
                    startDestination = startRoute,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .then(if (showRailNavigation) Modifier.consumeWindowInsets(railSideInsets()) else Modifier)
                        .windowInsetsPadding(compactBarInsets(if (!tabBarShown) animatedBottomBarOverlayHeight else 0))
                        .then(if (assistantState.panelVisible) Modifier.clearAndSetSemantics {} else Modifier),
                    // A tab selection moves the content instantly; push/pop keep their slides.
                    enterTransition = { if (tabNavigator.isTabSwitch(targetState)) EnterTransition.None else FlexTransitions.enter(this) },
                    exitTransition = { if (tabNavigator.isTabSwitch(targetState)) ExitTransition.None else FlexTransitions.exit(this) },
                    popEnterTransition = { if (tabNavigator.isTabSwitch(targetState)) EnterTransition.None else FlexTransitions.popEnter(this) },
                    popExitTransition = { if (tabNavigator.isTabSwitch(targetState)) ExitTransition.None else FlexTransitions.popExit(this) },
                ) {
                    composable<AppRoutes.Home> { entry ->
                        FlexTabRoot("home") {
                            // Role modes that use a role home replace the standard home screen.
                            if (shell != null && ShellLogic.usesRoleHome(shell.mode.key)) {
                                RoleHomeDestination(container, navController, entry, shell, tabNavigator)
                            } else {
                                // The mode-switch button appears only under the shell.
                                val modeSwitch: (@Composable () -> Unit)? = if (shell == null) null else {
                                    { ModeSwitchButton(shell.state, shell.controller::selectMode) }
                                }
                                HomeDestination(container, navController, entry, modeSwitch)
                            }
                        }
                    }
                    composable<AllRoute> { entry ->
                        FlexTabRoot("all") {
                            AllDestination(container, navController, entry, shell)
                        }
                    }
                    // Each feature registers its own routes; a failing registration must
                    // not take the whole host down.
                    for (feature in container.features) {
                        // Each feature is registered on its own, so one failure leaves the rest of
                        // the graph intact.
                        registerSafely(feature.id) {
                            feature.registerGraph(this, navController)
                        }
                    }
                    registerSafely("settings") {
                        container.settingsFeature.registerGraph(this, navController) {
                            // Goes through the updated state, so the graph, built once, always
                            // reaches the current callback.
                            doneState.value()
                        }
                    }
                    // Role feature graphs exist only under the shell. Routes into them fail to
                    // resolve in the standalone app, and navigateSafely logs that instead of
                    // crashing.
                    if (shell != null) {
                        for (feature in container.roleFeatures) {
                            registerSafely(feature.id) {
                                feature.registerGraph(this, navController)
                            }
                        }
                    }
                    if (shell != null) {
                        val migrationFeature = container.migrationFeature
                        if (migrationFeature != null) {
                            registerSafely("migration") {
                                migrationFeature.registerGraph(this, navController)
                            }
                        }
                    }
                    val accountFeature = container.accountFeature
                    if (accountFeature != null) {
                        registerSafely("account") {
                            accountFeature.registerGraph(this, navController)
                        }
                    }
                }
            }
        }
        // The card shows only on the entry it was opened for, and never on a quick-action screen.
        val cardVisible = !barSuppressed && cardOnEntry.value != null &&
            currentEntry?.id == cardOnEntry.value
        AssistantOverlay(
            controller = assistant,
            cardVisible = cardVisible,
            bottomInset = if (tabBarShown) FlexV3.bottomBarHeight else 0.dp,
            onBarHeightChanged = { bottomBarOverlayHeight = it },
        )
    }

}

/**
 * Calls [onOnboardingDone] when the host leaves the onboarding [AppRoutes.AiAccount]
 * destination after having been on it.
 */
@Composable
private fun TrackOnboarding(navController: NavHostController, onOnboardingDone: () -> Unit) {
    // The collector calls the LATEST lambda, so a re-composed caller is honoured without
    // restarting the collection.
    val currentOnboardingDone = rememberUpdatedState(onOnboardingDone)
    LaunchedEffect(navController) {
        // Set while the host has been seen on the onboarding destination.
        var onboardingSeen = false
        // The flag resets after firing, so the callback runs once per visit to onboarding,
        // whatever route the host leaves it by.
        navController.currentBackStackEntryFlow.collect { entry ->
            if (entry.isOnboarding()) {
                onboardingSeen = true
            } else if (onboardingSeen) {
                onboardingSeen = false
                // Calls whichever lambda the caller passed last.
                currentOnboardingDone.value()
            }
        }
    }
}

/**
 * Whether this entry is the [AppRoutes.AiAccount] destination opened with `onboarding` set.
 * A route that cannot be rebuilt counts as not onboarding.
 */
internal fun NavBackStackEntry.isOnboarding(): Boolean =
    destination.hasRoute<AppRoutes.AiAccount>() &&
        runCatching { toRoute<AppRoutes.AiAccount>().onboarding }.getOrDefault(false)

/**
 * Navigates single-top to [route] without crashing the host, returning whether the
 * navigation was issued. A missing destination or a failed navigation is logged instead.
 */
fun NavController.navigateSafely(route: Any): Boolean {
    return try {
        when (route) {
            is String -> navigate(route) { launchSingleTop = true }
            else -> navigate(route) { launchSingleTop = true }
        }
        true
    } catch (e: IllegalArgumentException) {
        Log.e(TAG, "No destination registered for $route", e)
        false
    } catch (e: IllegalStateException) {
        Log.e(TAG, "Navigation to $route failed", e)
        false
    }
}

/**
 * Runs a graph registration, logging instead of throwing when it fails, so one
 * unresolvable graph degrades its feature instead of the whole app.
 */
private inline fun NavGraphBuilder.registerSafely(name: String, register: NavGraphBuilder.() -> Unit) {
    try {
        register()
    } catch (e: Exception) {
        Log.e(TAG, "Registering the '$name' graph failed", e)
    } catch (e: NotImplementedError) {
        Log.e(TAG, "The '$name' graph is not implemented in this build", e)
    }
}

/** Bottom insets of [barHeightPx], or none when it is not positive. */
private fun compactBarInsets(barHeightPx: Int): WindowInsets =
    if (barHeightPx > 0) WindowInsets(bottom = barHeightPx) else NoInsets

/** The start-side parts of the bottom and top insets, taken up by the rail. */
@Composable
private fun railSideInsets(): WindowInsets = FlexWindowInsets.bottom.only(WindowInsetsSides.Start)
    .union(FlexWindowInsets.top.only(WindowInsetsSides.Start))
