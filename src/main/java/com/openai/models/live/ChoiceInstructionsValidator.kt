/*
 * Validates a choice question's instructions through its visitor: a list of input parts has
 * validate called on each part, while a plain string is accepted without checks.
 */
package com.openai.models.live

import com.openai.models.DecisionQuestionInputPart

class ChoiceInstructionsValidator :
    DecisionsDelegationConfig.Question.Choice.Instructions.Visitor<Unit> {

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) {
        decisionQuestionInputParts.forEach { it.validate() }
    }

    override fun visitString(string: String) {}
}
