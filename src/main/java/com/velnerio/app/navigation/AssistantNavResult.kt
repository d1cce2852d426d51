package com.velnerio.app.navigation

import kotlin.reflect.KClass

/**
 * Resultado de una solicitud de navegación del asistente.
 */
sealed interface AssistantNavResult {

    /** Se abrió [entryId]; [openedFromEntryId] es el entry desde el que se abrió, si se conoce. */
    data class Opened(
        val entryId: String,
        val openedFromEntryId: String?,
    ) : AssistantNavResult

    /** Se volvió a Inicio por el back stack. */
    data object BackToHome : AssistantNavResult

    /** Se volvió por el back stack a una raíz de tab ya apilada; [root] es su clase. */
    data class BackToTabRoot(val root: KClass<*>) : AssistantNavResult

    /** Nada que abrir. */
    data object NothingOpened : AssistantNavResult

    /** La navegación falló. */
    data object Failed : AssistantNavResult
}
