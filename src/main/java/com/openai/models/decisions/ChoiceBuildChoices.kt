/*
 * Callable object that turns a list of choice options into a read-only List using toImmutable.
 */
package com.openai.models.decisions

import com.openai.core.toImmutable

/** @suppress */
internal object ChoiceBuildChoices :
    (List<DecisionChoiceOption>) -> List<DecisionChoiceOption> {
    override fun invoke(it: List<DecisionChoiceOption>) = it.toImmutable()
}
