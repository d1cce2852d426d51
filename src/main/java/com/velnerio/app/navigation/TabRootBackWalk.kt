/*
 * Performs a back walk to one tab root whenever walk is called.
 */
package com.velnerio.app.navigation

import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/** Возвращает навигацию назад к корню таба [rootRoute]; без диспетчера — no-op. */
internal class TabRootBackWalk(
    private val currentBackDispatcher: State<OnBackPressedDispatcher?>,
    private val navController: NavHostController,
    private val rootRoute: Any,
    private val appTabs: AppTabs,
) {
    suspend fun walk() {
        // The dispatcher is read at call time. When it is null, walk does nothing.
        currentBackDispatcher.value?.let {
            // The runtime class of rootRoute is passed, not the route object itself.
            navController.walkBackToTabRoot(rootRoute::class, appTabs.rootClasses, it)
        }
    }
}
