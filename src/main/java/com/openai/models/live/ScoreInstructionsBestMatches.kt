/*
 * Exposes score instructions' validity() result as a function object, typed to allow a null Int.
 */
package com.openai.models.live

private object ScoreInstructionsBestMatches :
    (DecisionTrigger.Decisions.Question.Score.Instructions) -> Int? {

    override fun invoke(
        instructions: DecisionTrigger.Decisions.Question.Score.Instructions
    ): Int? = instructions.validity()
}
