package com.velnerio.feature.assistant

/**
 * Speaks assistant answers aloud.
 */
interface AnswerSpeaker {
    /** Speaks [text] aloud. */
    fun speak(text: String)

    /** Stops speaking. */
    fun stop()

    /** Releases the underlying service. */
    fun release()
}
