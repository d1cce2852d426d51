package com.openai.models.live

// Ranks candidate deserializations by how well they matched the input.
internal object PredicateInstructionsValidityOf :
    (DecisionsDelegationUpdateConfig.Question.Predicate.Instructions) -> Int? {

    /**
     * The nullable result of validity() is returned as is, without a fallback value.
     */
    override fun invoke(
        it: DecisionsDelegationUpdateConfig.Question.Predicate.Instructions
    ): Int? = it.validity()
}
