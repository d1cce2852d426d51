package com.openai.models.live

// Ranks candidate deserializations by how well they matched the input.
internal object ChoiceInstructionsValidityOf :
    (DecisionsDelegationUpdateConfig.Question.Choice.Instructions) -> Int? {

    /**
     * The nullable result of validity() is passed through unchanged, with no default.
     */
    override fun invoke(it: DecisionsDelegationUpdateConfig.Question.Choice.Instructions): Int? =
        it.validity()
}
