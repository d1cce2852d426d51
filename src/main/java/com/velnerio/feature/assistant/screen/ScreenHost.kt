package com.velnerio.feature.assistant.screen

/**
 * Navigation, die von der App bereitgestellt wird.
 */
interface ScreenHost {
    /** Öffnet [route]. */
    suspend fun open(route: Any): ScreenOpenResult

    /** Liefert die aktuelle Route. */
    suspend fun currentRoute(): String?
}
