/*
 * Visitor that validates the predicate instructions of an update-config question: a string passes
 * unchecked, and each input part is validated in list order.
 */
package com.openai.models.live

import com.openai.models.DecisionQuestionInputPart

class UpdatePredicateInstructionsValidator :
    DecisionsDelegationUpdateConfig.Question.Predicate.Instructions.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) {
        decisionQuestionInputParts.forEach { it.validate() }
    }
}
