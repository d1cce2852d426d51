/*
 * Passes a list of answers through the core toImmutable helper and returns its result.
 */
package com.openai.models.decisions

import com.openai.core.toImmutable

internal object DecisionBuilderAnswersImmutable :
    (List<Decision.Answer>) -> List<Decision.Answer> {

    override fun invoke(it: List<Decision.Answer>) = it.toImmutable()
}
