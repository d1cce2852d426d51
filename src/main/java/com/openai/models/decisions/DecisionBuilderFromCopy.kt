/*
 * Returns a fresh mutable copy of the answers list, sharing each element.
 */
package com.openai.models.decisions

internal object DecisionBuilderFromCopy : (List<Decision.Answer>) -> List<Decision.Answer> {

    override fun invoke(it: List<Decision.Answer>) = it.toMutableList()
}
