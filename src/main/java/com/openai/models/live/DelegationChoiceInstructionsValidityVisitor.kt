/*
 * Scores a choice question's instructions through its visitor, counting which variant is present.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

class DelegationChoiceInstructionsValidityVisitor :
    DecisionsDelegationConfig.Question.Choice.Instructions.Visitor<Int> {

    /**
     * A string variant scores a flat 1.
     */
    override fun visitString(string: String): Int = 1

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ): Int = decisionQuestionInputParts.sumOf { it.validity() }

    /**
     * JSON that matches no known variant scores 0.
     */
    override fun unknown(json: JsonValue?): Int = 0
}
