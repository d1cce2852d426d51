/*
 * Exposes choice instructions' validity() result as a function object, typed to allow a null Int.
 */
package com.openai.models.live

private object ChoiceInstructionsBestMatches :
    (DecisionTrigger.Decisions.Question.Choice.Instructions) -> Int? {

    override fun invoke(instructions: DecisionTrigger.Decisions.Question.Choice.Instructions): Int? =
        instructions.validity()
}
