package com.velnerio.core.ui.components

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

/**
 * A null modal requester skips the container step, so only the field is brought into view.
 */
suspend fun imeBringIntoViewRequest(
    requester: BringIntoViewRequester,
    modalRequester: State<BringIntoViewRequester?>,
) {
    delay(160)
    // Bring the outer container into view first, then the field itself.
    modalRequester.value?.bringIntoView()
    requester.bringIntoView()
}
