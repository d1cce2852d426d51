/*
 * Speaks assistant answers through the platform text-to-speech engine, which is created lazily by
 * the first speak call. Text that arrives before initialisation finishes is held in pending, and
 * onInit replays it once the engine is ready. Answers are spoken only when Korean voice data is
 * usable. After release, tts is null and ready is false, so the next speak builds a new engine.
 */
package com.velnerio.feature.assistant

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * Plays assistant answers through the platform's on-device text-to-speech
 * (`TextToSpeech`).
 */
class AndroidAnswerSpeaker(context: Context) : AnswerSpeaker {

    private val appContext = context.applicationContext

    private var tts: TextToSpeech? = null
    private var ready = false
    private var koreanAvailable = false

    /** Text that arrived before the engine finished initialising. */
    private var pending: String? = null
    private var utterance = 0

    override fun speak(text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        // Only the latest text is kept: each call before initialisation overwrites pending.
        if (!ready) {
            pending = clean
            ensureEngine()
            return
        }
        if (!koreanAvailable) return
        runCatching {
            // QUEUE_FLUSH cuts off any answer still playing, and the counter gives each utterance
            // its own id, such as flex-answer-1.
            tts?.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "flex-answer-${++utterance}")
        }.onFailure { Log.w(TAG, "Speaking failed", it) }
    }

    override fun stop() {
        // Clearing pending also cancels text queued while the engine is still starting.
        pending = null
        if (ready) runCatching { tts?.stop() }
    }

    override fun release() {
        pending = null
        runCatching { tts?.stop(); tts?.shutdown() }
        tts = null
        ready = false
    }

    private fun ensureEngine() {
        // This guard keeps a second engine from being created while the first is still
        // initialising.
        if (tts != null) return
        tts = try {
            TextToSpeech(appContext) { status -> onInit(status) }
        } catch (e: RuntimeException) {
            // A device without a usable TTS engine just stays silent.
            Log.w(TAG, "Text-to-speech could not start", e)
            null
        }
    }

    private fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "Text-to-speech init failed: $status")
            // Even on failure the engine counts as ready, so later speak calls stop at the Korean
            // check and are dropped.
            ready = true
            koreanAvailable = false
            pending = null
            return
        }
        // If release ran before this callback, tts is null and the callback does nothing.
        val engine = tts ?: return
        koreanAvailable = runCatching {
            val result = engine.setLanguage(Locale.KOREAN)
            result != TextToSpeech.LANG_MISSING_DATA &&
                result != TextToSpeech.LANG_NOT_SUPPORTED
        }.getOrDefault(false)
        runCatching {
            engine.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            engine.setSpeechRate(SPEECH_RATE)
        }
        ready = true
        if (!koreanAvailable) {
            Log.i(TAG, "Korean TTS voice is not installed; answers are not spoken")
        }
        pending?.let {
            // Pending is cleared before the replay. The speak call now sees ready is true, so it
            // either speaks or drops the text.
            pending = null
            speak(it)
        }
    }

    private companion object {
        const val TAG = "AnswerSpeaker"
        // Slightly faster than the default rate.
        const val SPEECH_RATE = 1.05f
    }
}
