/*
 * Suspending block that flags the room visible, polls the view model in an endless loop until its
 * coroutine is cancelled, then clears the flag.
 */
package com.velnerio.feature.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ChatPollLoop(private val viewModel: ChatRoomViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Polls every three seconds while the room is visible.
        try {
            viewModel.setVisible(true)
            while (true) {
                delay(3_000)
                viewModel.poll()
            }
        } finally {
            // Cancellation surfaces through delay, so the flag is reset on every exit path.
            viewModel.setVisible(false)
        }
    }
}
