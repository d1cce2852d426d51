/*
 * Callable object that runs validate on a prompt cache mode; any exception it throws propagates.
 */
package com.openai.models.decisions

/** @suppress */
internal object PromptCacheModeValidate :
    (DecisionCreateParams.PromptCacheOptions.Mode) -> Unit {
    override fun invoke(it: DecisionCreateParams.PromptCacheOptions.Mode) {
        it.validate()
    }
}
