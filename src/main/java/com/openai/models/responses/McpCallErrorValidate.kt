/*
 * Calls validate on an McpToolCallError and lets any exception propagate.
 */
package com.openai.models.responses

private object McpCallErrorValidate : (McpToolCallError) -> Unit {
    override fun invoke(it: McpToolCallError) {
        it.validate()
    }
}
