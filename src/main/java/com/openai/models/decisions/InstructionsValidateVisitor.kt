/*
 * Validates score instructions by variant: a plain string passes unchecked, while each input part
 * in a list is validated in order.
 */
package com.openai.models.decisions

import com.openai.models.DecisionQuestionInputPart

internal class InstructionsValidateVisitor : DecisionCreateParams.Question.Score.Instructions.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) {
        decisionQuestionInputParts.forEach { it.validate() }
    }
}
