package com.velnerio.core.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * Suggested polling interval for screens whose data the server can change on
 * its own, used as [OnServerRefresh]'s `everyMillis`.
 */
const val SERVER_REFRESH_INTERVAL_MILLIS: Long = 30_000L

/**
 * The app-wide "server data may have changed" signal: a counter whose change
 * tells screens to re-fetch. A counter rather than a boolean so a *second*
 * change while the screen is still open is just as visible as the first.
 */
val LocalServerRefresh = compositionLocalOf { 0 }

/**
 * Runs [onRefresh] (with the current counter value) each time the
 * app-wide [LocalServerRefresh] signal changes and, when [everyMillis] is
 * non-null and positive, also on a timer while the screen is
 * [Lifecycle.State.RESUMED].
 *
 * Does NOT fire [onRefresh] on first composition, only when the signal
 * differs from the value seen when the screen was first composed.
 *
 * @param everyMillis optional periodic re-fetch interval while visible; null
 *   disables polling, leaving only the signal-driven refresh.
 */
@Composable
fun OnServerRefresh(everyMillis: Long? = null, onRefresh: (Int) -> Unit) {
    val signal = LocalServerRefresh.current
    // Lets the long-running effects call the newest lambda without being restarted.
    val current by rememberUpdatedState(onRefresh)
    // Seeded with the signal at first composition, so the first run of the effect below sees no
    // difference and skips onRefresh.
    val seen = remember { mutableIntStateOf(signal) }
    LaunchedEffect(signal) {
        if (signal != seen.intValue) {
            seen.intValue = signal
            current(signal)
        }
    }
    if (everyMillis != null && everyMillis > 0) {
        val owner = LocalLifecycleOwner.current
        // Keyed on owner and interval, so changing either restarts the timer.
        LaunchedEffect(owner, everyMillis) {
            // Polling stops below RESUMED and restarts on resume, so each resume waits a full
            // interval before the first call.
            owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    delay(everyMillis)
                    current(seen.intValue)
                }
            }
        }
    }
}
