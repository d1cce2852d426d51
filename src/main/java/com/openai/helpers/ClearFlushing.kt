package com.openai.helpers

// Clears the connection's flushing flag.
internal class ClearFlushing(private val connection: RealtimeConnection) : () -> Unit {

    /**
     * Only clears the flag; it never sets it.
     */
    override fun invoke() {
        connection.flushing = false
    }
}
