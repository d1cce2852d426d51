/*
 * Callable object that runs validate on a prompt cache Ttl; any exception it throws propagates.
 */
package com.openai.models.decisions

/** @suppress */
internal object PromptCacheTtlValidate :
    (DecisionCreateParams.PromptCacheOptions.Ttl) -> Unit {
    override fun invoke(it: DecisionCreateParams.PromptCacheOptions.Ttl) {
        it.validate()
    }
}
