/*
 * Checks an McpCall Status by calling its validate method, returning Unit.
 */
package com.openai.models.beta.responses

private object McpCallStatusValidator : (BetaResponseInputItem.McpCall.Status) -> Unit {

    override fun invoke(it: BetaResponseInputItem.McpCall.Status) {
        it.validate()
    }
}
