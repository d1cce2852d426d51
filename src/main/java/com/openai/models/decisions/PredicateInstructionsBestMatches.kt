/*
 * Callable object that returns the Int from validity for predicate question instructions.
 */
package com.openai.models.decisions

/** @suppress */
internal object PredicateInstructionsBestMatches :
    (DecisionCreateParams.Question.Predicate.Instructions) -> Int {
    override fun invoke(it: DecisionCreateParams.Question.Predicate.Instructions) = it.validity()
}
