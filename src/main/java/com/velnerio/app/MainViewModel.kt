package com.velnerio.app

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.app.data.AppPreferences
import com.velnerio.app.navigation.StartDestination
import com.velnerio.core.ai.AiService
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves where the user should land at startup (from the AI state and the stored
 * onboarding flag) and remembers once that onboarding is done.
 *
 * Every wait during resolution is bounded: the wait for a loaded AI state and the read
 * of the onboarding flag both time out, and any failure falls back to Home.
 */
class MainViewModel(
    private val startup: () -> AiService,
    private val preferences: AppPreferences,
    private val appScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {
    private val _startDestination = MutableStateFlow<StartDestination?>(null)

    /** `null` until the start destination has been resolved. */
    val startDestination: StateFlow<StartDestination?> = _startDestination.asStateFlow()

    /**
     * Set by the first onOnboardingDone() or by resolution finding the stored flag; once true, no
     * further write is launched.
     */
    private val onboardingMarked = AtomicBoolean(false)

    init {
        // If the scope is cleared before resolution finishes, the value stays null.
        viewModelScope.launch { _startDestination.value = resolveStartDestination() }
    }

    /** Remembers that onboarding is done. Only the first call has an effect. */
    fun onOnboardingDone() {
        if (!onboardingMarked.compareAndSet(false, true)) return
        // Launched in the app scope rather than `viewModelScope` so the write is not
        // cancelled when the ViewModel is cleared.
        appScope.launch { preferences.setOnboardingDone() }
    }

    private suspend fun resolveStartDestination(): StartDestination = try {
        // A failure in either async child cancels the other and surfaces here, where the catch
        // below turns it into Home.
        coroutineScope {
            // Timing out the await does not cancel the read itself, so a read that is
            // still pending after the bound is cancelled explicitly.
            val onboardingRead = async(ioDispatcher) { preferences.onboardingDone.first() }
            // The onboarding read is already running while startup() blocks on the IO dispatcher.
            val service = withContext(ioDispatcher) { startup() }
            // Started before the onboarding await so both bounds run side by side; once startup()
            // returns, the combined wait is about 2.5 s rather than 4.5 s. A timeout yields null.
            val aiState = async { withTimeoutOrNull(AI_STATE_TIMEOUT_MILLIS) { service.state.first { it.loaded } } }
            val onboardingDone = withTimeoutOrNull(PREFERENCES_TIMEOUT_MILLIS) { onboardingRead.await() }
            if (onboardingDone == null) onboardingRead.cancel()
            // A stored flag means onboarding was already completed, so a later
            // `onOnboardingDone()` does not write it again.
            if (onboardingDone == true) onboardingMarked.set(true)
            StartDestination.decide(
                aiState = aiState.await(),
                onboardingDone = onboardingDone,
            )
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling viewModelScope is not caught below and reported as Home.
        throw cancelled
    } catch (error: Exception) {
        // Any failure while resolving falls back to Home.
        Log.w(TAG, "Could not resolve the start destination, opening Home", error)
        StartDestination.Home
    }

    private companion object {
        const val TAG = "MainViewModel"

        /** How long to wait for the AI service to report a loaded state. */
        const val AI_STATE_TIMEOUT_MILLIS = 2_500L

        /** How long to wait for the stored onboarding flag. */
        const val PREFERENCES_TIMEOUT_MILLIS = 2_000L
    }
}
