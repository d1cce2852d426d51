/*
 * Adapts a choice question's instructions to a function that returns their validity() count as a
 * nullable Int.
 */
package com.openai.models.live

internal object ChoiceInstructionsValidity :
    (DecisionsDelegationConfig.Question.Choice.Instructions) -> Int? {

    override fun invoke(it: DecisionsDelegationConfig.Question.Choice.Instructions): Int? =
        it.validity()
}
