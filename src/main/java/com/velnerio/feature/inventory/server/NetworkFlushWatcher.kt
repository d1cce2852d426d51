package com.velnerio.feature.inventory.server

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Flushes the unsent queue whenever the network recovers while there is a backlog. Each event from
 * [networkEvents] is followed by a settle delay and then one [flush] call; flush errors other than
 * cancellation are swallowed so the watcher keeps running.
 */
class NetworkFlushWatcher(
    private val scope: CoroutineScope,
    private val unsent: Flow<Int>,
    private val networkEvents: () -> Flow<Unit>,
    private val flush: suspend () -> Unit,
    private val settleMillis: Long = SETTLE_MILLIS,
) {

    private var job: Job? = null

    /** Idempotent: does nothing if already started. */
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            // collectLatest cancels the network subscription once the backlog reaches zero, which
            // unregisters the callback. distinctUntilChanged keeps a count change such as 3 to 5
            // from restarting it.
            unsent
                .map { it > 0 }
                .distinctUntilChanged()
                .collectLatest { hasUnsent ->
                    if (!hasUnsent) return@collectLatest // queue empty: nothing to drain
                    // Drain on every recovery edge while there's backlog.
                    networkEvents()
                        .conflate()
                        .collect {
                            // conflate merges events that arrive during this delay and flush, so a
                            // burst of edges causes at most one further flush.
                            delay(settleMillis)
                            try {
                                flush()
                            } catch (t: CancellationException) {
                                // Rethrown so that stop() or a new collectLatest value can still
                                // cancel the loop.
                                throw t
                            } catch (e: Exception) {
                                // Ignored; the next recovery edge retries.
                            }
                        }
                }
        }
    }

    fun stop() {
        job?.cancel()
        // Cleared so a later start() launches a fresh job.
        job = null
    }

    companion object {
        /** Settle window after network recovery before drain. */
        const val SETTLE_MILLIS = 1_000L

        /**
         * Cold flow that emits when a default network becomes available, or when a network
         * becomes VALIDATED (reported via onCapabilitiesChanged) after not being recorded as
         * validated. Emits nothing if the system has no [ConnectivityManager] or the callback
         * cannot be registered.
         */
        fun connectivityEvents(context: Context): Flow<Unit> {
            val cm = context.applicationContext
                .getSystemService(ConnectivityManager::class.java) ?: return emptyFlow()
            return callbackFlow {
                // Networks observed to be VALIDATED on their last capability event.
                val valid = HashSet<Network>()
                val cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Emits even before validation. A later VALIDATED edge may emit a second
                        // time for the same network.
                        trySend(Unit)
                    }

                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        val nowValid = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        val recovered = synchronized(valid) {
                            if (nowValid) {
                                // add returns false if the network is already present, so repeated
                                // capability updates on a validated network emit nothing.
                                valid.add(network) // true only on a transition into VALIDATED
                            } else {
                                // Dropped below VALIDATED: forget it so its return emits again.
                                valid.remove(network)
                                false
                            }
                        }
                        if (recovered) trySend(Unit)
                    }

                    override fun onLost(network: Network) {
                        // Forgetting a lost network makes its reconnection count as a new edge.
                        synchronized(valid) { valid.remove(network) }
                    }
                }
                // Registration can throw. Any failure ends the flow with no events instead of
                // failing the collector.
                val registered = runCatching { cm.registerDefaultNetworkCallback(cb) }.isSuccess
                if (!registered) {
                    close() // degrade gracefully to "no edge events"
                    return@callbackFlow
                }
                // The callback stays registered until the collector cancels.
                awaitClose { runCatching { cm.unregisterNetworkCallback(cb) } }
            }
        }
    }
}
