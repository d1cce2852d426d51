/*
 * Function object that copies a list of decision choice options into a fresh mutable list.
 */
package com.openai.models.live

import com.openai.models.decisions.DecisionChoiceOption

internal object ChoiceOptionsMutableCopy :
    (List<DecisionChoiceOption>) -> List<DecisionChoiceOption> {

    override fun invoke(it: List<DecisionChoiceOption>): List<DecisionChoiceOption> =
        it.toMutableList()
}
