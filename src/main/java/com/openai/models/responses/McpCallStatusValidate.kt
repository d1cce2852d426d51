/*
 * Calls validate on an MCP call status and returns nothing; exceptions are not caught.
 */
package com.openai.models.responses

private object McpCallStatusValidate : (ResponseOutputItem.McpCall.Status) -> Unit {
    override fun invoke(it: ResponseOutputItem.McpCall.Status) {
        it.validate()
    }
}
