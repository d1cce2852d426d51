/*
 * Copies a read-only list of choice options into a new mutable list, so edits to the copy leave
 * the source unchanged.
 */
package com.openai.models.live

import com.openai.models.decisions.DecisionChoiceOption

private object ChoiceBuilderChoicesCopy :
    (List<DecisionChoiceOption>) -> MutableList<DecisionChoiceOption> {

    override fun invoke(
        list: List<DecisionChoiceOption>
    ): MutableList<DecisionChoiceOption> {
        return list.toMutableList()
    }
}
