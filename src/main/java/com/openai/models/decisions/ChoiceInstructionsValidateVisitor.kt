package com.openai.models.decisions

import com.openai.models.DecisionQuestionInputPart

/**
 * Validates every input part of the instructions; plain text needs no validation.
 */
internal class ChoiceInstructionsValidateVisitor : DecisionCreateParams.Question.Choice.Instructions.Visitor<Unit> {

    /**
     * Any string is accepted as is.
     */
    override fun visitString(string: String) {}

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>,
    ) {
        // Parts validate in order; if one throws, the later parts stay unchecked.
        decisionQuestionInputParts.forEach { it.validate() }
    }
}
