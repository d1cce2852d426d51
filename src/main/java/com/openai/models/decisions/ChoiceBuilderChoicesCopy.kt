/*
 * Copies choice options into a new MutableList with toMutableList, as a callable object.
 */
package com.openai.models.decisions

/** @suppress */
internal object ChoiceBuilderChoicesCopy :
    (List<DecisionChoiceOption>) -> MutableList<DecisionChoiceOption> {
    override fun invoke(it: List<DecisionChoiceOption>) = it.toMutableList()
}
