/*
 * Registers the grip recommendation feature: GripFeature supplies its metadata and a catalog-based
 * summary, and registerGraph adds tab, home, quiz, result and catalog destinations to the
 * navigation graph. The quiz's answers are encoded into the GripResultRoute argument, and the
 * result screen reads them back and can restart the quiz or open the catalog. Every navigation
 * callback first checks that its own back stack entry is resumed through isCurrent, so taps on a
 * screen that is already leaving do nothing. GripIntro is shared by the tab and home destinations.
 */
package com.velnerio.feature.grip

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SportsGolf
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.navigation.FeatureEntry
import com.velnerio.core.ui.navigation.FlexTabRoot
import com.velnerio.feature.grip.domain.GripCatalog
import com.velnerio.feature.grip.ui.GripCatalogScreen
import com.velnerio.feature.grip.ui.GripQuizScreen
import com.velnerio.feature.grip.ui.GripResultScreen

import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import com.velnerio.core.ui.navigation.LocalFlexTabBar
import com.velnerio.core.ui.navigation.leaveScreen
import com.velnerio.feature.grip.ui.GripIntroScreen
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class GripFeature : FeatureEntry {
    override val id = "grip"
    override val title = "그립 추천"
    override val description = "몇 가지 질문으로 손님에게 맞는 그립 1~3순위를 찾아요"
    override val icon = Icons.Rounded.SportsGolf
    override val illustration = FlexImages.illusGrip
    override val icon3d = FlexImages.flatGrip
    override val requiresAi = false
    override val startRoute: Any = GripHomeRoute
    override val tabRoute: Any = GripTabRoute
    override val assistant: FeatureAssistant
        get() = GripAssistant

    /**
     * The price range is only appended when the catalog has grips, because min and max throw on an
     * empty list; an empty catalog yields just the count.
     */
    override fun summary(): Flow<String> {
        val prices = GripCatalog.grips.map { it.price }
        val range = if (prices.isNotEmpty()) {
            " · ${KoreanFormat.won(prices.min())}~${KoreanFormat.won(prices.max())}"
        } else ""
        return flowOf("그립 ${GripCatalog.grips.size}종$range")
    }

    override fun registerGraph(builder: NavGraphBuilder, navController: NavHostController) {
        builder.composable<GripTabRoute> { entry ->
            FlexTabRoot("grip") {
                // The tab destination wraps the same intro as the home route inside FlexTabRoot
                // with the feature's id.
                GripIntro(entry, navController)
            }
        }
        builder.composable<GripHomeRoute> { entry ->
            GripIntro(entry, navController)
        }
        builder.composable<GripQuizRoute> { entry ->
            GripQuizScreen(
                onExit = { entry.popIfCurrent(navController) },
                onFinished = { answers ->
                    // Only navigate while this entry is still the visible destination
                    if (entry.isCurrent()) {
                        // Answers travel as an encoded string in the route, so the result screen
                        // gets them from its back stack entry, not from shared state.
                        navController.navigate(GripResultRoute(answers.encode())) {
                            launchSingleTop = true
                        }
                    }
                },
            )
        }
        builder.composable<GripResultRoute> { entry ->
            val route = entry.toRoute<GripResultRoute>()
            GripResultScreen(
                encodedAnswers = route.answers,
                onBack = { entry.popIfCurrent(navController) },
                onRestart = {
                    if (entry.isCurrent()) {
                        navController.navigate(GripQuizRoute) {
                            // Popping up to and including the existing quiz removes it and
                            // everything above it, such as this result and any catalog, before
                            // pushing a fresh quiz, so repeated restarts do not grow the stack.
                            popUpTo<GripQuizRoute> { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                },
                onOpenCatalog = {
                    if (entry.isCurrent()) {
                        navController.navigate(GripCatalogRoute) {
                            launchSingleTop = true
                        }
                    }
                },
            )
        }
        builder.composable<GripCatalogRoute> { entry ->
            GripCatalogScreen(onBack = { entry.popIfCurrent(navController) })
        }
        // Same catalog screen as GripCatalogRoute, but opened with the search field focused.
        builder.composable<GripCatalogSearchRoute> { entry ->
            GripCatalogScreen(
                onBack = { entry.popIfCurrent(navController) },
                focusSearch = true,
            )
        }
    }
}

@Composable
fun GripIntro(entry: NavBackStackEntry, controller: NavHostController) {
    val tabBar = LocalFlexTabBar.current
    GripIntroScreen(
        onStart = { push(entry, controller, GripQuizRoute) },
        onOpenCatalog = { push(entry, controller, GripCatalogRoute) },
        onSearchCatalog = { push(entry, controller, GripCatalogSearchRoute) },
        onBack = { if (entry.isCurrent()) controller.leaveScreen(entry, tabBar) },
    )
}

/**
 * Shared by the intro's buttons; launchSingleTop keeps a route that is already on top from being
 * pushed twice.
 */
private fun push(entry: NavBackStackEntry, controller: NavHostController, route: Any) {
    if (entry.isCurrent()) {
        controller.navigate(route) { launchSingleTop = true }
    }
}

/**
 * An entry falls below RESUMED once navigation moves away from it, so a second tap during a
 * transition fails this check.
 */
internal fun NavBackStackEntry.isCurrent(): Boolean =
    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

internal fun NavBackStackEntry.popIfCurrent(controller: NavHostController) {
    // Popping only from the resumed entry keeps a late back callback from popping whichever screen
    // has replaced it.
    if (isCurrent()) controller.popBackStack()
}
