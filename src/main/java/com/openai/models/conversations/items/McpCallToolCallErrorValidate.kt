/*
 * Calls validate on a McpToolCallError taken from the responses models package.
 */
package com.openai.models.conversations.items

import com.openai.models.responses.McpToolCallError

internal object McpCallToolCallErrorValidate : (McpToolCallError) -> Unit {

    override fun invoke(it: McpToolCallError) {
        it.validate()
    }
}
