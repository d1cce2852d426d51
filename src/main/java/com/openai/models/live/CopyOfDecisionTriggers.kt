/*
 * Returns a new mutable shallow copy of a DecisionTrigger list, made with toMutableList.
 */
package com.openai.models.live

internal object CopyOfDecisionTriggers : (List<DecisionTrigger>) -> List<DecisionTrigger> {

    override fun invoke(it: List<DecisionTrigger>) = it.toMutableList()
}
