/*
 * Copies score probabilities into a new mutable list; the Probability elements are shared, not
 * cloned.
 */
package com.openai.models.decisions

internal object ScoreBuilderFromProbabilities :
    (List<Decision.Answer.Score.Probability>) -> List<Decision.Answer.Score.Probability> {

    override fun invoke(it: List<Decision.Answer.Score.Probability>) = it.toMutableList()
}
