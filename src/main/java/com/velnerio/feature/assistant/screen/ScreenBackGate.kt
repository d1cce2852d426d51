/*
 * Disables a single back callback while nested begin calls are open. depth counts them, so only
 * the last end re-enables it, and register applies the current state right away.
 */
package com.velnerio.feature.assistant.screen

import androidx.activity.OnBackPressedCallback

/**
 * Schaltet den registrierten [OnBackPressedCallback] ab, solange mindestens ein [begin]
 * ohne zugehöriges [end] offen ist.
 */
internal object ScreenBackGate {
    private var callback: OnBackPressedCallback? = null
    private var depth: Int = 0

    fun register(callback: OnBackPressedCallback) {
        this.callback = callback
        // Nur aktiv, wenn gerade kein begin() offen ist.
        callback.isEnabled = depth == 0
    }

    fun unregister(callback: OnBackPressedCallback) {
        if (this.callback === callback) this.callback = null
    }

    fun begin() {
        depth++
        callback?.isEnabled = false
    }

    fun end() {
        // Clamping at zero stops a surplus end from pushing depth negative and delaying the next
        // re-enable.
        depth = (depth - 1).coerceAtLeast(0)
        if (depth == 0) callback?.isEnabled = true
    }
}
