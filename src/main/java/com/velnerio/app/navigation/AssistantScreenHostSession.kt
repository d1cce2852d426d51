/*
 * Ties one assistant session to the navigation stack. run registers a NavScreenHost, then suspends
 * while assistant.navEvents is collected by an AssistantNavEventCollector that shares the same
 * entry-id states and back-dispatcher state. The host is detached whenever collection ends.
 */
package com.velnerio.app.navigation

import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.velnerio.feature.assistant.AssistantController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Регистрирует [NavScreenHost] у ассистента, слушает его навигационные события
 * и снимает host по завершении сессии.
 */
internal class AssistantScreenHostSession(
    private val navController: NavHostController,
    private val appTabs: AppTabs,
    private val assistant: AssistantController,
    private val currentBackDispatcher: State<OnBackPressedDispatcher?>,
    private val tabNavigator: AppTabNavigator,
    private val assistantEntryId: MutableState<String?>,
    private val assistantFromEntryId: MutableState<String?>,
) {
    suspend fun run(sessionScope: CoroutineScope) {
        // The Job is removed from the session context, so coroutines started with uiContext are
        // not children of the session's Job. The back dispatcher is read anew on each call.
        val host = NavScreenHost(
            navController = navController,
            uiContext = sessionScope.coroutineContext.minusKey(Job),
            backDispatcher = { currentBackDispatcher.value },
            tabRootRoutes = appTabs.rootClasses,
            tabRootNames = appTabs.rootNames,
            switchTab = { route -> tabNavigator.switchTo(route) },
        )
        // The host is attached before collection starts, so it is registered while events arrive.
        assistant.attachScreenHost(host)
        try {
            assistant.navEvents.collect(
                AssistantNavEventCollector(
                    navController = navController,
                    appTabs = appTabs,
                    assistant = assistant,
                    tabNavigator = tabNavigator,
                    assistantEntryId = assistantEntryId,
                    assistantFromEntryId = assistantFromEntryId,
                    currentBackDispatcher = currentBackDispatcher,
                ),
            )
        } finally {
            // This also runs on cancellation or exception, so the host is never left attached
            // after run returns.
            assistant.detachScreenHost(host)
        }
    }
}
