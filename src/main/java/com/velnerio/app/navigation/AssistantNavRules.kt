package com.velnerio.app.navigation

import com.velnerio.feature.assistant.screen.ScreenOpenResult

/** Reglas de "volver a Inicio": cuándo apilar de nuevo y cuándo volver al back stack. */
object AssistantNavRules {

    /**
     * Both step checks allow a step while stepsTaken is below this, so at most 8 back steps are
     * taken.
     */
    const val MAX_BACK_STEPS = 8

    /**
     * Elige el plan de navegación. Una raíz de tab distinta de Inicio se queda si ya es la actual,
     * vuelve por el back stack si está apilada, cambia de tab si Inicio está apilado y si no se apila.
     * Para Inicio: se queda, vuelve por el back stack o se apila.
     */
    fun plan(
        routeIsHome: Boolean,
        currentIsHome: Boolean,
        homeInStack: Boolean,
        routeIsTabRoot: Boolean = false,
        currentIsRoute: Boolean = false,
        routeInStack: Boolean = false,
    ): AssistantNavPlan {
        // This branch must run before the generic non-Home check below, or a stacked tab root
        // would always be pushed again instead of reached through the back stack.
        if (routeIsTabRoot && !routeIsHome) {
            if (currentIsRoute) return AssistantNavPlan.STAY_TAB_ROOT
            if (routeInStack) return AssistantNavPlan.BACK_TO_TAB_ROOT
            if (homeInStack) return AssistantNavPlan.SWITCH_TAB
            return AssistantNavPlan.PUSH
        }
        if (!routeIsHome) return AssistantNavPlan.PUSH
        if (currentIsHome) return AssistantNavPlan.STAY_HOME
        if (homeInStack) return AssistantNavPlan.BACK_TO_HOME
        return AssistantNavPlan.PUSH_HOME
    }

    /**
     * El entry abierto ya no es el top. Sólo cuenta si había entry abierto y entry actual, y
     * estamos en Inicio o de vuelta en el entry desde el que se abrió.
     */
    fun openedEntryGone(
        currentEntryId: String?,
        currentIsHome: Boolean,
        openedEntryId: String?,
        openedFromEntryId: String?,
    ): Boolean {
        // Since currentEntryId is non-null past this check, a null openedFromEntryId means only
        // being on Home counts as gone.
        if (openedEntryId == null || currentEntryId == null || currentEntryId == openedEntryId) return false
        return currentIsHome || currentEntryId == openedFromEntryId
    }

    /** Resultado de abrir una raíz: ya abierta, abierta, bloqueada si se anduvo sin llegar, o fallida. */
    fun rootOpenResult(wasOnTop: Boolean, isOnTop: Boolean, walked: Boolean): ScreenOpenResult {
        // Already open only when the root was on top before and still is.
        if (wasOnTop && isOnTop) return ScreenOpenResult.ALREADY_OPEN
        if (isOnTop) return ScreenOpenResult.OPENED
        // Having walked back without reaching the top is reported as blocked, not failed.
        if (walked) return ScreenOpenResult.BLOCKED
        return ScreenOpenResult.FAILED
    }

    /** La barra se oculta en las rutas de acción rápida. */
    fun barSuppressed(currentIsQuickActionRoute: Boolean): Boolean = currentIsQuickActionRoute

    /** Se puede dar otro paso atrás hacia Inicio: no estamos en Inicio, hay entry previo y no se agotó el tope. */
    fun mayStepBack(currentIsHome: Boolean, hasPreviousEntry: Boolean, stepsTaken: Int): Boolean =
        !currentIsHome && hasPreviousEntry && stepsTaken < MAX_BACK_STEPS

    /** Se puede dar otro paso atrás hacia la raíz de tab: no estamos en el destino ni en una raíz de tab. */
    fun mayStepBackToTabRoot(
        currentIsTarget: Boolean,
        currentIsTabRoot: Boolean,
        hasPreviousEntry: Boolean,
        stepsTaken: Int,
    ): Boolean = !currentIsTarget && !currentIsTabRoot && hasPreviousEntry && stepsTaken < MAX_BACK_STEPS
}
