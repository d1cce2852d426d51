/*
 * Copies choice probabilities into a new mutable list; the Probability elements are shared, not
 * cloned.
 */
package com.openai.models.decisions

internal object ChoiceBuilderProbabilitiesCopy :
    (List<Decision.Answer.Choice.Probability>) -> List<Decision.Answer.Choice.Probability> {

    override fun invoke(it: List<Decision.Answer.Choice.Probability>) = it.toMutableList()
}
