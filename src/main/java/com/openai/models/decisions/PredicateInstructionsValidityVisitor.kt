package com.openai.models.decisions

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

/**
 * Returns the validity of the underlying variant.
 *
 * Returns zero for variants that don't match any known variant.
 */
internal class PredicateInstructionsValidityVisitor : DecisionCreateParams.Question.Predicate.Instructions.Visitor<Int> {

    override fun visitString(string: String) = 1

    /**
     * Sums part validities: parts scoring 1 and 2 give 3. An empty list gives 0, the same score as
     * an unknown variant.
     */
    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>,
    ) = decisionQuestionInputParts.sumOf { it.validity() }

    override fun unknown(json: JsonValue?) = 0
}
