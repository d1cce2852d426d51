/*
 * Copies answers into a new mutable list; the answer objects themselves are shared.
 */
package com.openai.models.decisions

internal object DecisionBuilderAnswersCopy :
    (List<Decision.Answer>) -> List<Decision.Answer> {

    override fun invoke(it: List<Decision.Answer>) = it.toMutableList()
}
