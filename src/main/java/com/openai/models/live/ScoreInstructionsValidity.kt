/*
 * Adapts a score question's instructions to a function that returns their validity() count as a
 * nullable Int.
 */
package com.openai.models.live

internal object ScoreInstructionsValidity :
    (DecisionsDelegationConfig.Question.Score.Instructions) -> Int? {

    override fun invoke(it: DecisionsDelegationConfig.Question.Score.Instructions): Int? =
        it.validity()
}
