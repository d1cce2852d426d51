/*
 * Builds a fresh mutable list of choice probabilities; an empty input yields an empty list.
 */
package com.openai.models.decisions

internal object ChoiceProbabilitiesMutableCopy :
    (List<Decision.Answer.Choice.Probability>) -> List<Decision.Answer.Choice.Probability> {

    override fun invoke(it: List<Decision.Answer.Choice.Probability>) = it.toMutableList()
}
