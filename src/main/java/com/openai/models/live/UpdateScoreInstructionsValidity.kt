/*
 * Visitor that gives update-config score instructions a validity score; a string scores 1.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

// Counts the matched variants; unknown JSON scores 0.
class UpdateScoreInstructionsValidity : DecisionsDelegationUpdateConfig.Question.Score.Instructions.Visitor<Int> {

    override fun visitString(string: String): Int = 1

    /**
     * Sums the parts' validity: two parts scoring 1 give 2, and an empty list gives 0, the same as
     * unknown JSON.
     */
    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ): Int = decisionQuestionInputParts.sumOf { it.validity() }

    override fun unknown(json: JsonValue?): Int = 0
}
