/*
 * Scores predicate instructions in an update config through its visitor: a string counts once, and
 * a list of input parts adds up each part's validity.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

// Counts the matched variants; unknown JSON scores 0.
class UpdatePredicateInstructionsValidity :
    DecisionsDelegationUpdateConfig.Question.Predicate.Instructions.Visitor<Int> {

    override fun visitString(string: String): Int = 1

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ): Int = decisionQuestionInputParts.sumOf { it.validity() }

    override fun unknown(json: JsonValue?): Int = 0
}
