/*
 * Checks a BetaMcpToolCallError by calling its validate method, returning Unit.
 */
package com.openai.models.beta.responses

private object McpCallToolCallErrorValidator : (BetaMcpToolCallError) -> Unit {

    override fun invoke(it: BetaMcpToolCallError) {
        it.validate()
    }
}
