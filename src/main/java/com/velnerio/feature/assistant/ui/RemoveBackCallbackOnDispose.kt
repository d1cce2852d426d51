package com.velnerio.feature.assistant.ui

import androidx.compose.runtime.DisposableEffectResult
import com.velnerio.feature.assistant.screen.ScreenBackGate

/**
 * On dispose, unregisters [callback] from [ScreenBackGate] and removes it from its dispatcher.
 */
class RemoveBackCallbackOnDispose(private val callback: BackPressCallback) : DisposableEffectResult {
    /**
     * Both steps always run, leaving a disposed callback in neither the gate nor its dispatcher.
     */
    override fun dispose() {
        ScreenBackGate.unregister(callback)
        callback.remove()
    }
}
