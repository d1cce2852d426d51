/*
 * Calls validate on the given MCP call Status value and returns Unit.
 */
package com.openai.models.conversations.items

internal object McpCallStatusValidate : (ConversationItem.McpCall.Status) -> Unit {

    override fun invoke(it: ConversationItem.McpCall.Status) {
        it.validate()
    }
}
