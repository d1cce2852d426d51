/*
 * Scores predicate instructions by variant: a plain string counts 1, and an unrecognized variant
 * counts 0.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

private class PredicateInstructionsValidityVisitor :
    DecisionTrigger.Decisions.Question.Predicate.Instructions.Visitor<Int> {

    override fun visitString(string: String): Int = 1

    /**
     * Sums each part's validity(), so three parts scoring 1 give 3, while an empty list gives 0,
     * like an unknown variant.
     */
    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ): Int = decisionQuestionInputParts.sumOf { it.validity() }

    override fun unknown(json: JsonValue?): Int = 0
}
