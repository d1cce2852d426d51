package com.velnerio.feature.assistant.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * `onDispose {}` result with nothing to clean up.
 */
class OnDisposeNoop : DisposableEffectResult {
    /**
     * Returns Unit, so disposing this effect never releases or unregisters anything.
     */
    override fun dispose() = Unit
}
