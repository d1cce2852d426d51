/*
 * Function object returning a new mutable list that holds the given choice options in their
 * original order.
 */
package com.openai.models.live

import com.openai.models.decisions.DecisionChoiceOption

internal object FromChoicesToMutable : (List<DecisionChoiceOption>) -> List<DecisionChoiceOption> {

    override fun invoke(it: List<DecisionChoiceOption>): List<DecisionChoiceOption> =
        it.toMutableList()
}
