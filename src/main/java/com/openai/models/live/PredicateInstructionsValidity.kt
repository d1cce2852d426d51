/*
 * Adapts a predicate question's instructions to a function that returns their validity() count as
 * a nullable Int.
 */
package com.openai.models.live

internal object PredicateInstructionsValidity :
    (DecisionsDelegationConfig.Question.Predicate.Instructions) -> Int? {

    override fun invoke(it: DecisionsDelegationConfig.Question.Predicate.Instructions): Int? =
        it.validity()
}
