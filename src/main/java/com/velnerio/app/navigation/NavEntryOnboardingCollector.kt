package com.velnerio.app.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import com.velnerio.core.ui.navigation.AppRoutes
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Наблюдает активную запись навигации: запоминает, что onboarding был показан, и после
 * ухода с него (или при попадании на Home) вызывает колбэк завершения onboarding.
 */
private class NavEntryOnboardingCollector(
    private val onboardingSeen: Ref.BooleanRef,
    private val currentOnOnboardingDone: State<() -> Unit>,
) : FlowCollector<NavBackStackEntry> {
    /**
     * The callback is read at call time, so the latest one is used.
     */
    override suspend fun emit(entry: NavBackStackEntry) {
        // Home completes onboarding even if it was never shown; the flag is never reset here, so
        // every later non-onboarding entry calls the callback again.
        if (entry.isOnboarding()) {
            onboardingSeen.element = true
        } else if (onboardingSeen.element ||
            entry.destination.hasRoute(AppRoutes.Home::class)
        ) currentOnOnboardingDone.value()
    }
}
