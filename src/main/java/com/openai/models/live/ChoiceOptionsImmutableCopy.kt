package com.openai.models.live

import com.openai.core.Utils
import com.openai.models.decisions.DecisionChoiceOption

/**
 * Runs option lists through Utils.toImmutable, unlike the toMutableList copies alongside.
 */
internal object ChoiceOptionsImmutableCopy :
    (List<DecisionChoiceOption>) -> List<DecisionChoiceOption> {

    override fun invoke(it: List<DecisionChoiceOption>): List<DecisionChoiceOption> =
        Utils.toImmutable(it)
}
