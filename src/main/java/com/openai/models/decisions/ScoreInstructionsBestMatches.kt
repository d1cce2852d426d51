/*
 * Callable object that returns the Int that validity yields for score question instructions.
 */
package com.openai.models.decisions

/** @suppress */
internal object ScoreInstructionsBestMatches :
    (DecisionCreateParams.Question.Score.Instructions) -> Int {
    override fun invoke(it: DecisionCreateParams.Question.Score.Instructions) = it.validity()
}
