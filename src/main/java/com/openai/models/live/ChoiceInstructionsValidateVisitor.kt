/*
 * Validates choice instructions by variant: a plain string needs no checks, while a list of input
 * parts has every part run validate().
 */
package com.openai.models.live

import com.openai.models.DecisionQuestionInputPart

private class ChoiceInstructionsValidateVisitor :
    DecisionTrigger.Decisions.Question.Choice.Instructions.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) {
        // Validation stops at the first part whose validate() throws.
        decisionQuestionInputParts.forEach { it.validate() }
    }
}
