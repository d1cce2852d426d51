/*
 * Cleans a chat history. Blank messages are dropped, and consecutive messages with the same role
 * are merged with newlines. Leading assistant messages and trailing user messages are then
 * removed.
 */
package com.velnerio.core.ai.internal

import com.velnerio.core.ai.ChatMessage
import com.velnerio.core.ai.ChatRole

internal object ChatHistory {

    fun normalized(history: List<ChatMessage>): List<ChatMessage> {
        val sanitized = mutableListOf<ChatMessage>()
        for (message in history) {
            val text = message.text.trim()
            if (text.isEmpty()) continue
            val previous = sanitized.lastOrNull()
            if (previous != null && previous.role == message.role) {
                // For example, user "hi" followed by user "there" becomes a single user message
                // "hi\nthere".
                sanitized[sanitized.lastIndex] = ChatMessage(previous.role, previous.text + "\n" + text)
            } else {
                sanitized += ChatMessage(message.role, text)
            }
        }
        while (sanitized.firstOrNull()?.role == ChatRole.ASSISTANT) {
            sanitized.removeAt(0)
        }
        // After this, the list ends on a non-user role or is empty, for example when every message
        // was blank.
        while (sanitized.lastOrNull()?.role == ChatRole.USER) {
            sanitized.removeAt(sanitized.lastIndex)
        }
        return sanitized
    }
}
