/*
 * Callable object that returns the Int that validity gives for a decision input.
 */
package com.openai.models.decisions

/** @suppress */
internal object InputBestMatches :
    (DecisionCreateParams.Input) -> Int {
    override fun invoke(it: DecisionCreateParams.Input) = it.validity()
}
