/*
 * Counts valid content in score instructions: a plain string counts as 1, and a list of input
 * parts gives the sum of each part's validity.
 */
package com.openai.models.decisions

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

internal class InstructionsValidityVisitor : DecisionCreateParams.Question.Score.Instructions.Visitor<Int> {

    override fun visitString(string: String) = 1

    /**
     * An empty list sums to 0; two parts each reporting 1 give 2.
     */
    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) = decisionQuestionInputParts.sumOf { it.validity() }

    override fun unknown(json: JsonValue?) = 0
}
