/*
 * Visitor that validates the choice instructions of an update-config question: a plain string
 * needs no check, and each input part is validated in list order.
 */
package com.openai.models.live

import com.openai.models.DecisionQuestionInputPart

class UpdateChoiceInstructionsValidator :
    DecisionsDelegationUpdateConfig.Question.Choice.Instructions.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) {
        decisionQuestionInputParts.forEach { it.validate() }
    }
}
