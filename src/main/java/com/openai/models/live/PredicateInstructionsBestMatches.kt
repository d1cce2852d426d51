/*
 * Exposes predicate instructions' validity() result as a function object, typed to allow a null
 * Int.
 */
package com.openai.models.live

private object PredicateInstructionsBestMatches :
    (DecisionTrigger.Decisions.Question.Predicate.Instructions) -> Int? {

    override fun invoke(
        instructions: DecisionTrigger.Decisions.Question.Predicate.Instructions
    ): Int? = instructions.validity()
}
