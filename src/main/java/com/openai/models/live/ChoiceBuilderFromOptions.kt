/*
 * Copies a list of choice options into a fresh mutable list via toMutableList, so changes to it
 * never reach the input.
 */
package com.openai.models.live

import com.openai.models.decisions.DecisionChoiceOption

private object ChoiceBuilderFromOptions :
    (List<DecisionChoiceOption>) -> MutableList<DecisionChoiceOption> {

    override fun invoke(
        list: List<DecisionChoiceOption>
    ): MutableList<DecisionChoiceOption> {
        return list.toMutableList()
    }
}
