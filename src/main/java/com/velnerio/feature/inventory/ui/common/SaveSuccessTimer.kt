package com.velnerio.feature.inventory.ui.common

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

/** Waits one second, then marks the overlay done and runs the latest completion callback unless already done. */
internal suspend fun awaitSaveSuccessOverlay(
    done: MutableState<Boolean>,
    latest: State<() -> Unit>,
) {
    delay(1000L)
    // Done is set before the callback runs, so it runs at most once.
    if (!done.value) {
        done.value = true
        latest.value()
    }
}
