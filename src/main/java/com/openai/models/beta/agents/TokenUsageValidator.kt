/*
 * Function object that checks a TokenUsage by calling its own validate.
 */
package com.openai.models.beta.agents

internal object TokenUsageValidator : (TokenUsage) -> Unit {

    override fun invoke(tokenUsage: TokenUsage) {
        tokenUsage.validate()
    }
}
