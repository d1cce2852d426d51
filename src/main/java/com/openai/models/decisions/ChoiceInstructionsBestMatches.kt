/*
 * Callable object that returns the Int that validity gives for choice question instructions.
 */
package com.openai.models.decisions

/** @suppress */
internal object ChoiceInstructionsBestMatches :
    (DecisionCreateParams.Question.Choice.Instructions) -> Int {
    override fun invoke(it: DecisionCreateParams.Question.Choice.Instructions) = it.validity()
}
