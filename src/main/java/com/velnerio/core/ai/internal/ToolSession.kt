package com.velnerio.core.ai.internal

/** A live tool-capable chat session. */
internal interface ToolSession {
    /** Sends the previous round's tool results and awaits the next turn. */
    suspend fun send(results: List<ToolResultItem>): ToolTurn
}
