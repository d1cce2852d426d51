package com.velnerio.feature.assistant

import kotlinx.coroutines.flow.Flow

/** App-shell knobs for the assistant that aren't part of any engine. */
interface AssistantPrefs {
    /** Whether completed answers are read aloud. */
    val speakEnabled: Flow<Boolean>

    /**
     * Suspending, so it must be called from a coroutine or another suspend function.
     */
    suspend fun setSpeakEnabled(enabled: Boolean)
}
