package com.velnerio.feature.assistant

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

/**
 * Shows queued steps one at a time, each for at least [minMillis]. Consecutive repeats of the
 * same step are merged.
 *
 * Thread-safe: [offer] may be called from any thread while [run] drains the queue.
 */
class StepPacer(
    private val minMillis: Long,
) {
    private val lock = Any()
    private val queue = ArrayDeque<String>()
    /**
     * Conflated, so many offers wake run once; the queue, not the channel, holds the steps.
     */
    private val signal = Channel<Unit>(Channel.CONFLATED)

    fun offer(step: String) {
        synchronized(lock) {
            // A pending "tidying up the answer" step is replaced by any newer step.
            if (queue.lastOrNull() == "답을 정리하고 있어요") queue.removeLast()
            if (queue.lastOrNull() != step) queue.addLast(step)
        }
        signal.trySend(Unit)
    }

    suspend fun run(
        initial: String,
        show: (String) -> Unit,
    ) {
        var last = initial
        while (true) {
            val next =
                synchronized(lock) { queue.removeFirstOrNull() }
            if (next == null) {
                // A signal sent after the empty check is kept, so no offered step is missed.
                signal.receive()
            } else if (next != last) {
                show(next)
                delay(minMillis)
                last = next
            }
        }
    }
}
