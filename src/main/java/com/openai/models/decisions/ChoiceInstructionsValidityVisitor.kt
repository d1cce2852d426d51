package com.openai.models.decisions

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

/**
 * Returns the validity of the underlying variant.
 *
 * Returns zero for variants that don't match any known variant.
 */
internal class ChoiceInstructionsValidityVisitor : DecisionCreateParams.Question.Choice.Instructions.Visitor<Int> {

    override fun visitString(string: String) = 1

    /**
     * Sums part validities: two parts scoring 1 each give 2. An empty list gives 0, just like an
     * unknown variant.
     */
    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>,
    ) = decisionQuestionInputParts.sumOf { it.validity() }

    override fun unknown(json: JsonValue?) = 0
}
