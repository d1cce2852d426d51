/*
 * Builds a fresh mutable list of score probabilities; an empty input yields an empty list.
 */
package com.openai.models.decisions

internal object ScoreBuilderProbabilitiesCopy :
    (List<Decision.Answer.Score.Probability>) -> List<Decision.Answer.Score.Probability> {

    override fun invoke(it: List<Decision.Answer.Score.Probability>) = it.toMutableList()
}
