/*
 * Runs validate on prompt cache options; any exception it throws reaches the caller.
 */
package com.openai.models.decisions

/** @suppress */
internal object BodyPromptCacheValidate :
    (DecisionCreateParams.PromptCacheOptions) -> Unit {
    override fun invoke(it: DecisionCreateParams.PromptCacheOptions) {
        it.validate()
    }
}
