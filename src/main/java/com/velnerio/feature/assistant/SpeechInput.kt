package com.velnerio.feature.assistant

/**
 * The speech-recognition port, so callers never touch the platform recognizer directly.
 */
interface SpeechInput {
    /** Begin listening; results arrive on the [Listener] given here. */
    fun start(listener: Listener)

    /** Stop and finalize the current utterance. */
    fun stop()

    /** Abort without a final result. */
    fun cancel()

    /** Release the underlying recognizer. */
    fun release()

    /**
     * Recognition callbacks. onReady / onLevel / onPartial have no-op defaults.
     */
    interface Listener {
        /** The microphone is open and accepting audio. */
        fun onReady() {}

        /** Live input level. */
        fun onLevel(level: Float) {}

        /** In-progress recognition text. */
        fun onPartial(text: String) {}

        /** The recognized utterance. */
        fun onFinal(text: String)

        // No default, unlike the callbacks above, so every listener must handle errors.
        fun onError(error: SpeechError)
    }
}

/**
 * Whether text heard before an error should still be used as the final utterance: never when
 * nothing was heard or on a permission error, always on [SpeechError.NoMatch] or
 * [SpeechError.Other], and otherwise only when the user asked to stop.
 */
fun usesHeardText(
    error: SpeechError,
    stopRequested: Boolean,
    heard: String,
): Boolean =
    heard.isNotBlank() &&
        when (error) {
            // Permission drops heard text even after a stop request.
            SpeechError.Permission -> false
            // Network and Unavailable fall to the else branch: "hi" with stopRequested false gives
            // false.
            SpeechError.NoMatch, SpeechError.Other -> true
            else -> stopRequested
        }
