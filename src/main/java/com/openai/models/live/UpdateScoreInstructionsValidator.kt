/*
 * Visitor that validates the score instructions of an update-config question: a string is accepted
 * as it is, and each input part is validated in list order.
 */
package com.openai.models.live

import com.openai.models.DecisionQuestionInputPart

class UpdateScoreInstructionsValidator :
    DecisionsDelegationUpdateConfig.Question.Score.Instructions.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) {
        decisionQuestionInputParts.forEach { it.validate() }
    }
}
