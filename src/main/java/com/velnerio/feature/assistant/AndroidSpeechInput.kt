/*
 * Runs one Android speech recognizer through repeated listening sessions and forwards its
 * callbacks to a single SpeechInput.Listener. start cancels any running session, advances the
 * session counter and calls begin, which reuses or creates the recognizer and attaches a
 * SessionListener bound to that counter value. Every callback compares its id with the current
 * session, so cancel, release or a new start silence earlier listeners. A session ends with at
 * most one onFinal or onError, after which listener is cleared. Busy and language errors trigger
 * one internal retry under the same id.
 */
package com.velnerio.feature.assistant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * [SpeechInput] built on Android's [SpeechRecognizer].
 *
 * The recognizer object is long-lived, but every utterance is identified by a
 * monotonically increasing session id. Callbacks from a cancelled or superseded
 * session are not delivered to the listener.
 */
class AndroidSpeechInput(context: Context) : SpeechInput {

    private val appContext = context.applicationContext
    /**
     * Main-looper handler for the retries; cancel clears all its pending posts, so a retry cannot
     * start after its session has ended.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var recognizer: SpeechRecognizer? = null
    private var listener: SpeechInput.Listener? = null
    /**
     * Current session id, which only grows: cancel and start both bump it, and callbacks or posted
     * retries carrying another id are ignored.
     */
    private var session = 0
    /**
     * Limits the busy retry to one per start, since begin reruns under the same id without
     * resetting this flag.
     */
    private var busyRetried = false
    private var stopRequested = false
    /**
     * Last nonblank partial transcript, used as the final text when results come back empty or an
     * error still counts as heard speech.
     */
    private var lastPartial = ""

    override fun start(listener: SpeechInput.Listener) {
        cancel()
        this.listener = listener
        busyRetried = false
        stopRequested = false
        lastPartial = ""
        // cancel has already advanced session, so this fresh id differs from every earlier
        // SessionListener.
        begin(++session)
    }

    private fun begin(id: Int) {
        if (!SpeechRecognizer.isRecognitionAvailable(appContext)) {
            deliverError(id, SpeechError.Unavailable)
            return
        }
        val engine = try {
            // Reuses the recognizer kept from an earlier session; it is recreated only after
            // release or a busy retry has set it to null.
            recognizer ?: SpeechRecognizer.createSpeechRecognizer(appContext)
                .also { recognizer = it }
        } catch (cause: RuntimeException) {
            Log.w(TAG, "Speech recognizer could not be created", cause)
            deliverError(id, SpeechError.Unavailable)
            return
        }

        // Each begin installs a new SessionListener, replacing the previous session's listener on
        // the shared recognizer.
        engine.setRecognitionListener(SessionListener(id))
        try {
            engine.startListening(recognizerIntent())
        } catch (cause: RuntimeException) {
            Log.w(TAG, "Speech recognizer could not start", cause)
            deliverError(id, SpeechError.Other)
        }
    }

    override fun stop() {
        // onError reads this flag through usesHeardText when deciding whether partial text should
        // end the session.
        stopRequested = true
        // Stop finalizes the current session; keep callbacks active so a delayed
        // final transcript still reaches the listener.
        runCatching { recognizer?.stopListening() }
    }

    override fun cancel() {
        session += 1
        stopRequested = false
        // Drops pending busy or language retries, which belong to the session being ended.
        handler.removeCallbacksAndMessages(null)
        runCatching { recognizer?.cancel() }
        listener = null
    }

    override fun release() {
        cancel()
        runCatching { recognizer?.destroy() }
        recognizer = null
    }

    private fun recognizerIntent(): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, LANGUAGE)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, LANGUAGE)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // Prefer on-device recognition until it has been shown to be unavailable.
            if (!offlineUnavailable) {
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            }
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            // Identifies the calling app to the recognition service.
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, appContext.packageName)
        }

    private fun deliverError(id: Int, error: SpeechError) {
        // Stale sessions are dropped, and listener is cleared before the callback so a start
        // called from inside onError keeps its new listener.
        if (id != session) return
        val active = listener ?: return
        listener = null
        active.onError(error)
    }

    private inner class SessionListener(private val id: Int) : RecognitionListener {
        /**
         * Null once this session is stale or has already delivered its result, so ready, level and
         * partial callbacks from it are dropped.
         */
        private val active: SpeechInput.Listener?
            get() = listener.takeIf { id == session }

        override fun onReadyForSpeech(params: Bundle?) {
            active?.onReady()
        }

        override fun onBeginningOfSpeech() = Unit

        override fun onRmsChanged(rmsdB: Float) {
            active?.onLevel(levelOf(rmsdB))
        }

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() {
            active?.onLevel(0f)
        }

        override fun onError(error: Int) {
            if (id != session) return
            // A busy recognizer is destroyed and begin reruns 300 ms later under the same id,
            // keeping the listener attached; a second busy error reaches the final else branch.
            if (error == ERROR_RECOGNIZER_BUSY && !busyRetried) {
                busyRetried = true
                // Retry once, after a short delay, with a fresh recognizer.
                runCatching { recognizer?.destroy() }
                recognizer = null
                handler.postDelayed({ if (id == session) begin(id) }, BUSY_RETRY_MILLIS)
            } else if (
                (error == ERROR_LANGUAGE_UNAVAILABLE ||
                    error == ERROR_LANGUAGE_NOT_SUPPORTED) &&
                !offlineUnavailable
            ) {
                // Process-wide flag: this and every later recognizerIntent omit the offline
                // preference, so this retry happens at most once per process.
                offlineUnavailable = true
                runCatching { recognizer?.cancel() }
                handler.post { if (id == session) begin(id) }
            } else {
                val speechError = mapError(error)
                // If usesHeardText accepts the mapped error, the stop flag and the last partial,
                // the trimmed partial becomes the final result instead of an error.
                if (usesHeardText(speechError, stopRequested, lastPartial)) {
                    active?.let {
                        listener = null
                        it.onFinal(lastPartial.trim())
                    }
                } else {
                    deliverError(id, speechError)
                }
            }
        }

        override fun onResults(results: Bundle?) {
            if (id != session) return
            // Missing or blank results fall back to the last partial; the session ends with
            // NoMatch only when both are blank.
            val text = results.firstText().ifBlank { lastPartial }.trim()
            active?.let {
                listener = null
                if (text.isEmpty()) {
                    it.onError(SpeechError.NoMatch)
                } else {
                    it.onFinal(text)
                }
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults.firstText()
            // Blank partials are skipped, so lastPartial always holds the latest nonblank text.
            if (text.isNotBlank()) {
                lastPartial = text
                active?.onPartial(text)
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    companion object {
        private const val TAG = "SpeechInput"
        private const val LANGUAGE = "ko-KR"
        private const val BUSY_RETRY_MILLIS = 300L

        // Android recognition error codes, as defined by SpeechRecognizer.
        private const val ERROR_NETWORK_TIMEOUT = 1
        private const val ERROR_NETWORK = 2
        private const val ERROR_NO_MATCH = 7
        private const val ERROR_SPEECH_TIMEOUT = 6
        private const val ERROR_RECOGNIZER_BUSY = 8
        private const val ERROR_INSUFFICIENT_PERMISSIONS = 9
        private const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
        private const val ERROR_LANGUAGE_UNAVAILABLE = 13

        /**
         * Shared by all instances; set once a language error shows on-device recognition is
         * unavailable, and never reset.
         */
        @Volatile
        private var offlineUnavailable: Boolean = false

        /** Maps Android recognizer error codes to a [SpeechError]. */
        fun mapError(code: Int): SpeechError = when (code) {
            ERROR_NETWORK, ERROR_NETWORK_TIMEOUT -> SpeechError.Network
            ERROR_NO_MATCH, ERROR_SPEECH_TIMEOUT -> SpeechError.NoMatch
            ERROR_INSUFFICIENT_PERMISSIONS -> SpeechError.Permission
            ERROR_LANGUAGE_UNAVAILABLE, ERROR_LANGUAGE_NOT_SUPPORTED ->
                SpeechError.Unavailable
            else -> SpeechError.Other
        }

        /**
         * Linear scale clamped to 0..1, for example -2 dB gives 0, 4 dB gives 0.5, and 10 dB or
         * more gives 1.
         */
        fun levelOf(rmsDb: Float): Float = ((rmsDb + 2f) / 12f).coerceIn(0f, 1f)

        /**
         * Takes the top hypothesis, yielding an empty string for a null bundle, a missing list or
         * an empty list.
         */
        private fun Bundle?.firstText(): String =
            this?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                .orEmpty()
    }
}
