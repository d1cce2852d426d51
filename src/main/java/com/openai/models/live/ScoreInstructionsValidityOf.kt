package com.openai.models.live

// Ranks candidate deserializations by how well they matched the input.
internal object ScoreInstructionsValidityOf :
    (DecisionsDelegationUpdateConfig.Question.Score.Instructions) -> Int? {

    /**
     * Whatever validity() returns, null included, is handed back without substitution.
     */
    override fun invoke(
        it: DecisionsDelegationUpdateConfig.Question.Score.Instructions
    ): Int? = it.validity()
}
