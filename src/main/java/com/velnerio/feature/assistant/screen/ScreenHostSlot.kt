/*
 * Holds at most one ScreenHost. The field is volatile, so other threads see the latest attach or
 * detach.
 */
package com.velnerio.feature.assistant.screen

/**
 * Hält den aktuell angebundenen [ScreenHost].
 */
class ScreenHostSlot {
    @Volatile
    var current: ScreenHost? = null
        private set

    /** Bindet [host] als aktuellen Host. */
    fun attach(host: ScreenHost) {
        current = host
    }

    /** Löst [host], sofern er noch der aktuelle Host ist. */
    fun detach(host: ScreenHost) {
        // The identity check stops a stale detach from clearing a newer host.
        if (current === host) current = null
    }
}
