package com.velnerio.feature.settings.account

/** One-off messages from [AiAccountViewModel] to its screen. */
sealed interface AccountEvent {
    data class Message(val text: String) : AccountEvent

    /** Logged in with the key that was pasted: clear it from the clipboard, then show [message]. */
    data class ClearPastedKey(val key: String, val message: String) : AccountEvent {
        override fun toString(): String = "ClearPastedKey(message=$message)"
    }
}
