/*
 * Turns each assistant navigation event into a real navigation through navigateForAssistant, which
 * is given the tab root classes and a tab-switch callback, and then applies the AssistantNavResult
 * it returns. The results change the shared entry-id states: they are written on Opened and
 * cleared on NothingOpened and on both back results. The back results also walk the back stack
 * when a dispatcher is present.
 */
package com.velnerio.app.navigation

import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.velnerio.feature.assistant.AssistantController
import com.velnerio.feature.assistant.AssistantNavEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Собирает [AssistantNavEvent] и выполняет переходы ассистента; по результату перехода
 * обновляет id открытой записи или закрывает ассистента и возвращает навигацию назад.
 */
internal class AssistantNavEventCollector(
    private val navController: NavHostController,
    private val appTabs: AppTabs,
    private val assistant: AssistantController,
    private val tabNavigator: AppTabNavigator,
    private val assistantEntryId: MutableState<String?>,
    private val assistantFromEntryId: MutableState<String?>,
    private val currentBackDispatcher: State<OnBackPressedDispatcher?>,
) : FlowCollector<AssistantNavEvent> {
    override suspend fun emit(event: AssistantNavEvent) {
        // The result type picks one of the branches below, and a tab switch requested during
        // navigation goes through tabNavigator.
        when (val result = navController.navigateForAssistant(event.route, appTabs.rootClasses) { route -> tabNavigator.switchTo(route) }) {
            is AssistantNavResult.Opened -> {
                assistantEntryId.value = result.entryId
                assistantFromEntryId.value = result.openedFromEntryId
            }
            AssistantNavResult.NothingOpened -> {
                assistantEntryId.value = null
                assistantFromEntryId.value = null
                assistant.close()
            }
            AssistantNavResult.BackToHome, is AssistantNavResult.BackToTabRoot -> {
                // Сбрасываем entryId и закрываем ассистента
                assistantEntryId.value = null
                assistantFromEntryId.value = null
                assistant.close()
                // Возврат назад через onBackPressedDispatcher до нужного корня.
                val dispatcher = currentBackDispatcher.value
                // With no dispatcher, the states are still cleared and the assistant closed, but
                // no back walk happens.
                if (dispatcher != null) {
                    when (result) {
                        AssistantNavResult.BackToHome -> navController.walkBackToHome(dispatcher)
                        is AssistantNavResult.BackToTabRoot -> navController.walkBackToTabRoot(result.root, appTabs.rootClasses, dispatcher)
                        else -> Unit
                    }
                }
            }
            // Here the entry-id states are left unchanged and the assistant is not closed.
            AssistantNavResult.Failed -> assistant.onNavigationFailed()
        }
    }
}
