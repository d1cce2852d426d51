/*
 * Copies choice options into a fresh MutableList, so changing it leaves the input list alone.
 */
package com.openai.models.decisions

/** @suppress */
internal object ChoiceBuilderFromCopy :
    (List<DecisionChoiceOption>) -> MutableList<DecisionChoiceOption> {
    override fun invoke(it: List<DecisionChoiceOption>) = it.toMutableList()
}
