/*
 * Waits one second, then calls whichever finish callback the State holds at that moment.
 */
package com.velnerio.feature.contract.ui.common

import androidx.compose.runtime.State

import kotlinx.coroutines.delay

internal suspend fun saveSuccessOverlayFinish(currentOnFinished: State<() -> Unit>) {
    delay(1000L)
    currentOnFinished.value.invoke()
}
