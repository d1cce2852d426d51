/*
 * Function object that passes a list of decision choice options to toImmutable and returns its
 * result unchanged.
 */
package com.openai.models.live

import com.openai.core.toImmutable
import com.openai.models.decisions.DecisionChoiceOption

internal object ChoiceOptionsImmutableCopy :
    (List<DecisionChoiceOption>) -> List<DecisionChoiceOption> {

    override fun invoke(it: List<DecisionChoiceOption>): List<DecisionChoiceOption> =
        it.toImmutable()
}
