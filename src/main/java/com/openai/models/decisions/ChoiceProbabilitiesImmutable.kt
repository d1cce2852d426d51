/*
 * Wraps a list of choice probabilities with the core toImmutable helper and returns whatever that
 * helper produces.
 */
package com.openai.models.decisions

import com.openai.core.toImmutable

internal object ChoiceProbabilitiesImmutable :
    (List<Decision.Answer.Choice.Probability>) -> List<Decision.Answer.Choice.Probability> {

    override fun invoke(it: List<Decision.Answer.Choice.Probability>) = it.toImmutable()
}
