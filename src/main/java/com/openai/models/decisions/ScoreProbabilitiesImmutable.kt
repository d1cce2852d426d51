/*
 * Wraps a list of score probabilities with the core toImmutable helper and returns whatever that
 * helper produces.
 */
package com.openai.models.decisions

import com.openai.core.toImmutable

internal object ScoreProbabilitiesImmutable :
    (List<Decision.Answer.Score.Probability>) -> List<Decision.Answer.Score.Probability> {

    override fun invoke(it: List<Decision.Answer.Score.Probability>) = it.toImmutable()
}
